/*
 * Returns a model configuration's ModelId by delegating to ModelId.getId.
 */
package com.android.studio.ml.bot

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.ModelConfig

fun ModelConfig.getId(): ModelId = ModelId.getId(this)
