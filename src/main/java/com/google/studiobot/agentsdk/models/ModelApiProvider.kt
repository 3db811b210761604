package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** Identifies a model across providers: "provider/model". */
@Serializable
data class ModelId(val providerId: String, val modelName: String) {
  override fun toString() = "$providerId/$modelName"

  companion object {
    fun getId(config: ModelConfig) = ModelId(config.providerId, config.name)

    /** Whether [id] is the model the chat uses unless told otherwise. */
    fun isDefault(id: ModelId): Boolean = com.google.studiobot.controller.ModelSetManager.getInstance().getModelId(ModelSlot.Chat) == id

    fun parseOrNull(text: String): ModelId? =
      text.split('/', limit = 2).takeIf { it.size == 2 && it.all(String::isNotBlank) }?.let { ModelId(it[0], it[1]) }
  }
}

/** The roles a model can be assigned to. */
enum class ModelSlot {
  Chat,
  Thinking,
  Fast,
}

/** Whether a provider can serve its models now. */
sealed interface ModelApiProviderState {
  data object Available : ModelApiProviderState

  data object Unavailable : ModelApiProviderState

  /** The user must finish onboarding first: [text] says what to do, [actionId] names the step to open, if any. */
  data class OnboardingRequired(val providerId: String, val text: String, val actionId: String? = null) : ModelApiProviderState
}

/** A source of models, registered on the [EP_NAME] extension point. */
interface ModelApiProvider {
  val id: String
  val name: String
  val state: StateFlow<ModelApiProviderState>
  val models: List<ModelApi>
    get() = emptyList()

  companion object {
    val EP_NAME = ExtensionPointName<ModelApiProvider>("com.google.studiobot.modelApiProvider")

    fun getAvailableModels(providers: List<ModelApiProvider> = EP_NAME.extensionList): List<ModelApi> =
      providers.filter { it.state.value == ModelApiProviderState.Available }.flatMap { it.models }

    fun findModel(id: ModelId, providers: List<ModelApiProvider> = EP_NAME.extensionList): ModelApi? =
      getAvailableModels(providers).firstOrNull { ModelId.getId(it.config) == id }
  }
}
