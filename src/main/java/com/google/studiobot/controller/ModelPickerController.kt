package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItem
import com.google.studiobot.ui.ModelPickerUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Keeps a model picker's choice where no conversation holds it (a wizard page). */
class LocalSelectionHandler {
  var selectedModelId: ModelId? = null
}

/**
 * A model picker outside the chat: the models of [apiProviders], the one chosen (by [selectionProvider], else the one
 * kept in [initialSelectionHandler], else the model of the [ModelSlot]); a pick is kept and assigned to the slot.
 */
class ModelPickerController(
  private val selectionProvider: (() -> ModelId?)?,
  private val scope: CoroutineScope,
  private val initialSelectionHandler: LocalSelectionHandler,
  private val settingsProvider: () -> StudioBotSettings,
  private val apiProviders: List<ModelApiProvider>,
  private val modelSetManagerProvider: () -> ModelSetManager,
  private val isAgentModePromptVisible: Boolean,
  private var modelSlot: ModelSlot,
) {
  private val state = MutableStateFlow(ModelPickerUiState(null, emptyList(), false))
  val uiState: StateFlow<ModelPickerUiState> = state

  /** The chosen model. */
  val selectedModel: ModelApi?
    get() = state.value.selectedModel?.let { ModelApiProvider.findModel(it.id, apiProviders) }

  init {
    refresh()
  }

  fun changeSlot(slot: ModelSlot) {
    modelSlot = slot
    refresh()
  }

  fun handleEvent(event: ModelPickerEvent) {
    when (event) {
      is ModelPickerEvent.SelectModel -> {
        initialSelectionHandler.selectedModelId = event.id
        modelSetManagerProvider().setModelId(modelSlot, event.id)
      }
    }
    refresh()
  }

  private fun refresh() {
    val models = ModelApiProvider.getAvailableModels(apiProviders).map { ModelPickerItem(ModelId.getId(it.config), it.config.displayName) }
    val chosen = selectionProvider?.invoke() ?: initialSelectionHandler.selectedModelId ?: modelSetManagerProvider().getModelId(modelSlot)
    state.value = ModelPickerUiState(models.firstOrNull { it.id == chosen } ?: models.firstOrNull(), models, models.isNotEmpty())
  }
}
