package com.google.tools.aiplugin.editor.predictionservices

import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.diagnostic.thisLogger

/** Records the prediction requests sent, per model. */
class StudioPredictionModelLogger {
  fun logRequestSent(modelId: String, isDefaultModel: Boolean, enterprise: Boolean) =
    thisLogger().info("Next edit prediction request: model=$modelId default=$isDefaultModel enterprise=$enterprise")
}

/** The model's id as metrics name it: its name without the provider. */
fun toMetricId(id: ModelId): String = id.modelName
