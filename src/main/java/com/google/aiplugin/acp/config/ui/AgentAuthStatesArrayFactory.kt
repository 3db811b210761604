/*
 * Supplies a fresh all-null map array with one slot per flow in the wrapped array, allocated anew
 * on each call.
 */
package com.google.aiplugin.acp.config.ui

import kotlinx.coroutines.flow.Flow

internal class AgentAuthStatesArrayFactory(private val flowArray: Array<Flow<Map<String, Boolean>>>) :
  () -> Array<Map<String, Boolean>?> {

  override fun invoke(): Array<Map<String, Boolean>?> {
    return arrayOfNulls<Map<String, Boolean>>(flowArray.size)
  }
}
