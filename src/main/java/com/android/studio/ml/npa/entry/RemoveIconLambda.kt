package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Created once with this object, so every button gets the same lambda instance.
 */
internal object RemoveIconLambda {
    val lambda = @Composable { _: BoxScope, _: IconButtonState ->
        val key = AllIconsKeys.Windows.CloseSmall
        Icon(
            key,
            "Remove"
        )
    }
}
