package com.google.aiplugin.acp.config.ui

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun combineAgentAuthStates(collector: FlowCollector<Map<String, Boolean>>, statesArray: Array<Map<String, Boolean>>) {
  // An agent counts as authenticated if any of the combined states reports it so
  collector.emit(
    statesArray
      .flatMap { it.toList() }
      .groupBy({ it.first }, { it.second })
      .mapValues { (_, value) -> value.any { it } },
  )
}
