/*
 * Holds the chosen model of each slot for the whole application in a concurrent map. Reads fall
 * back to the first available model, so a slot can report a model that nobody assigned.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/** The model assigned to each [ModelSlot]; an unassigned slot takes the first available model. */
@Service(Service.Level.APP)
class ModelSetManager {
  private val assigned = ConcurrentHashMap<ModelSlot, ModelId>()

  fun setModelId(slot: ModelSlot, id: ModelId) {
    assigned[slot] = id
  }

  fun getModelId(slot: ModelSlot): ModelId? = getModel(slot)?.let { ModelId.getId(it.config) }

  /**
   * An assigned id that findModel cannot resolve also falls through to the first available model;
   * the result is null only when no model is available.
   */
  fun getModel(slot: ModelSlot): ModelApi? =
    assigned[slot]?.let { ModelApiProvider.findModel(it) } ?: ModelApiProvider.getAvailableModels().firstOrNull()

  companion object {
    fun getInstance(): ModelSetManager = service()
  }
}
