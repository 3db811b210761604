package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import icons.StudioIconsCompose
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState

// Holds a stable lambda for the content of a close icon button
internal object CloseIconLambda {
    /**
     * Both slot parameters are ignored, so the icon never changes with the button's state.
     */
    val lambda = @Composable { _: BoxScope, _: IconButtonState ->
        val key = StudioIconsCompose.Common.Close
        Icon(
            key,
            "Close"
        )
    }
}
