/*
 * Answers next-edit-prediction prompts by querying a given ModelApi through SimpleModelHandler
 * with a fixed low temperature and a thinking setting chosen by model id. Each call logs the
 * request and times the round trip, and the output and latency come back in a
 * PredictionModel.Response.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ThinkingConfig
import com.google.studiobot.datamodel.models.UseCase
import com.google.tools.aiplugin.editor.prediction.EditHistory
import com.google.tools.aiplugin.editor.prediction.PredictionModel
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.VisibleForTesting

/**
 * Implementation of the [PredictionModel] for Android Studio's standard use case of Next Edit Prediction.
 */
class StudioPredictionModel(
  val project: Project,
  val model: ModelApi,
  private val logger: StudioPredictionModelLogger,
) : PredictionModel {

  /**
   * Both values are derived once from the model config at construction; id is the metric form used
   * for logging and for picking thinkingConfig.
   */
  private val isDefaultModel = ModelId.isDefault(ModelId.getId(model.config))
  override val id: String = toMetricId(ModelId.getId(model.config))

  /**
   * The id must match exactly: the three listed ids get "minimal", gemini-3.7-flash gets "low",
   * and any other id leaves the level unset. Thoughts are never included.
   */
  @VisibleForTesting
  internal val thinkingConfig = when (id) {
    in listOf("gemini-3.5-flash-lite", "gemini-3.5-flash", "gemini-3.6-flash") ->
      ThinkingConfig(includeThoughts = false, thinkingLevel = "minimal")
    "gemini-3.7-flash" ->
      ThinkingConfig(includeThoughts = false, thinkingLevel = "low")
    else ->
      ThinkingConfig(includeThoughts = false)
  }

  override suspend fun generate(prompt: String, editHistory: EditHistory): PredictionModel.Response {
    // Logged before the query, so a request that later fails has still been counted as sent.
    logger.logRequestSent(id, isDefaultModel, enterprise = false)
    val startTime = System.currentTimeMillis()

    val modelResponse = generateModelResponse(prompt)

    // Latency spans handler construction and the query, measured in milliseconds.
    return PredictionModel.Response(output = modelResponse, latencyMs = System.currentTimeMillis() - startTime)
  }

  private suspend fun generateModelResponse(prompt: String): String {
    val response = SimpleModelHandler(
      model = model,
      generationConfig = GenerationConfig(
        temperature = 0.1f,
        thinkingConfig = thinkingConfig,
        useCase = UseCase.NEXT_EDIT_PREDICTION,
      )
    ).queryModel(prompt)

    // A null response becomes an empty string, so callers cannot tell no answer from empty output.
    return response ?: ""
  }
}
