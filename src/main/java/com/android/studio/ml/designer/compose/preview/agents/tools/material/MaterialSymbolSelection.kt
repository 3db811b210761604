/*
 * Serializable record of a chosen symbol: a required name plus optional settings and color.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import kotlinx.serialization.Serializable

@Serializable
data class MaterialSymbolSelection(
    val name: String,
    val settings: String? = null,
    val color: String? = null,
)
