package com.google.tools.aiplugin.editor.prediction

/** The user's recent edits, oldest first, that a prediction continues. */
data class EditHistory(val edits: List<Edit>) {
  data class Edit(val filePath: String, val before: String, val after: String)
}

/** A model that predicts the next edit from a prompt. */
interface PredictionModel {
  val id: String

  suspend fun generate(prompt: String, editHistory: EditHistory): Response

  data class Response(val output: String, val latencyMs: Long)
}

/** A predicted edit: the model's output and the model that made it. */
data class Prediction(val modelId: String, val text: String, val latencyMs: Long)

sealed interface PredictionEvent {
  data class Success(val prediction: Prediction) : PredictionEvent

  data class Failure(val error: Throwable) : PredictionEvent
}
