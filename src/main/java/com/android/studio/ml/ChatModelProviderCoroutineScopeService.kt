package com.android.studio.ml

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

/** The application's scope for the chat's model providers. */
@Service
class ChatModelProviderCoroutineScopeService(val coroutineScope: CoroutineScope) {
  companion object {
    fun getInstance(): ChatModelProviderCoroutineScopeService = service()
  }
}
