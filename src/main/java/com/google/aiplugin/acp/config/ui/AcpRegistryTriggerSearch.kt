/*
 * Runs one registry fetch for a search query and publishes the result into shared Compose state.
 * On success it stores the agents and clears all three error fields; on error it stores the
 * fallback agents with the message, details and URL.
 */
package com.google.aiplugin.acp.config.ui

import androidx.compose.runtime.MutableState

import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.RemoteAcpRegistryService

import kotlinx.coroutines.delay

import kotlin.time.Duration.Companion.milliseconds

internal class AcpRegistryTriggerSearch(
    private val query: String,
    private val registryService: RemoteAcpRegistryService,
    private val forceRefresh: Boolean,
    private val isFetching: MutableState<Boolean>,
    private val registryAgents: MutableState<List<AcpRegistryEntry>>,
    private val registryErrorMessage: MutableState<String?>,
    private val registryErrorDetails: MutableState<String?>,
    private val registryErrorUrl: MutableState<String?>,
) {
    suspend fun run() {
        // An empty query fetches at once. If the coroutine is cancelled during the delay, nothing
        // is fetched and isFetching is never set.
        if (query.isNotEmpty()) {
            // Debounce search input
            delay(300.milliseconds)
        }
        isFetching.value = true
        try {
            when (val result = registryService.fetchAgents(query, forceRefresh)) {
                is RemoteAcpRegistryService.FetchResult.Success -> {
                    registryAgents.value = result.agents
                    registryErrorMessage.value = null
                    registryErrorDetails.value = null
                    registryErrorUrl.value = null
                }

                is RemoteAcpRegistryService.FetchResult.Error -> {
                    registryAgents.value = result.fallbackAgents
                    registryErrorMessage.value = result.message
                    registryErrorDetails.value = result.details
                    registryErrorUrl.value = result.url
                }
            }
        } finally {
            // Resetting the flag in finally clears it even when fetchAgents throws or the
            // coroutine is cancelled mid-fetch.
            isFetching.value = false
        }
    }
}
