/*
 * Exposes a single model, named by the ccpa.model system property or by default, whose
 * availability follows whether the endpoint property is set.
 */
package com.google.tools.intellij.aiplugin

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Offers the models of the network model service, while its address is set. */
class CCPAModelApiProvider : ModelApiProvider {
  override val id = "ccpa"
  override val name = "Model service"
  /**
   * The getter builds a new flow on each read, so the state reflects the property at that moment
   * and never emits later changes.
   */
  override val state: StateFlow<ModelApiProviderState>
    get() =
      MutableStateFlow(
        if (System.getProperty(CCPAModelApi.ENDPOINT_PROPERTY) != null) ModelApiProviderState.Available
        else ModelApiProviderState.Unavailable
      )
  override val models: List<ModelApi> =
    listOf(CCPAModelApi(ModelConfig(id, System.getProperty("ccpa.model") ?: "default", "Model service")))
}
