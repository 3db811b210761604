/*
 * Runs one next-edit prediction each time the flow from predict is collected: events looks up the
 * fast model, calls it once and wraps the outcome as a success or a failure, and predict hands
 * those events to a collector bound to its own output flow.
 */
package com.google.tools.aiplugin.editor.prediction

import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.ModelSetManager
import com.google.tools.aiplugin.editor.predictionservices.StudioPredictionModel
import com.google.tools.aiplugin.editor.predictionservices.StudioPredictionModelLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Predicts the user's next edit with the fast model; a failed prediction comes out as null. */
@Service(Service.Level.PROJECT)
class NextEditPredictor(private val project: Project) {
  private val logger = StudioPredictionModelLogger()

  fun predict(prompt: String, editHistory: EditHistory): Flow<Prediction?> = flow {
    events(prompt, editHistory).collect(NextEditPredictorSpecialMapCollector<Prediction>(this))
  }

  private fun events(prompt: String, editHistory: EditHistory): Flow<PredictionEvent?> = flow {
    // With no fast model available, a single null event is emitted and no request is made.
    val model = ModelSetManager.getInstance().getModel(ModelSlot.Fast) ?: return@flow emit(null)
    val predictionModel = StudioPredictionModel(project, model, logger)
    val event =
      try {
        val response = predictionModel.generate(prompt, editHistory)
        PredictionEvent.Success(Prediction(predictionModel.id, response.output, response.latencyMs))
      } catch (e: CancellationException) {
        // Cancellation is rethrown so the collecting coroutine stops, rather than the cancellation
        // being reported as a failed prediction.
        throw e
      } catch (e: Exception) {
        PredictionEvent.Failure(e)
      }
    emit(event)
  }

  companion object {
    fun getInstance(project: Project): NextEditPredictor = project.getService(NextEditPredictor::class.java)
  }
}
