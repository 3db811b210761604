/*
 * Helpers for the agent registry panel. A query change stores the text and calls triggerSearch,
 * which cancels the previous search, clears the three error states and launches searchRegistry
 * with the shared fetching, result and error states. registryPanelItems lays out the lazy list as
 * an optional error row, then either the recommended and other sections with their headers or the
 * filtered agents alone. indexOfAgent repeats that row order, so onAgentSelected can scroll to an
 * agent's row; the two must change together. Other helpers measure and offset draggable argument
 * rows and draw the error box with its Retry button.
 */
package com.google.aiplugin.acp.config.ui

// Out of the build: later extractions (lambdas and sub-composables lifted out) of code that
// AcpRegistryPanel.kt holds in its fuller form, which nothing calls (see README).

private fun matchesNothing(it: String): Boolean = false

private fun onFilterChanged(it: Boolean) {}

private fun triggerSearch(
    scope: CoroutineScope, searchJob: MutableState<Job?>,
    registryErrorMessage: MutableState<String?>, registryErrorDetails: MutableState<String?>,
    registryErrorUrl: MutableState<String?>, registryService: RemoteAcpRegistryService,
    isFetching: MutableState<Boolean>, registryAgents: MutableState<List<AcpRegistryEntry>>,
    query: String, forceRefresh: Boolean
) {
    // Cancelling the earlier job first keeps one search per panel running, so only the latest
    // query's coroutine goes on writing the shared result and error states.
    searchJob.searchJobOf()?.cancel()
    // Clearing the error states before launching removes an earlier failure's banner row at once,
    // which also moves every index from indexOfAgent up by one.
    registryErrorMessage.setRegistryErrorMessage(null)
    registryErrorDetails.setRegistryErrorDetails(null)
    registryErrorUrl.setRegistryErrorUrl(null)
    // The job is kept in searchJob so the next call can cancel it.
    searchJob.setSearchJob(scope.launch {
        searchRegistry(
            query, registryService, forceRefresh,
            isFetching, registryAgents,
            registryErrorMessage, registryErrorDetails, registryErrorUrl
        )
    })
}

// Maps an agent id to its row in the lazy column, counting the error banner and section header rows.
private fun indexOfAgent(
    showOnlyInstalled: Boolean, recommendedAgents: List<AcpRegistryEntry>,
    otherMarketplaceAgents: List<AcpRegistryEntry>, filteredAgents: List<AcpRegistryEntry>,
    registryErrorMessage: MutableState<String?>, targetId: String
): Int {
    // Example: with an error banner and a single recommended agent "a", idx starts at 1, the
    // header makes it 2, and "a" returns 2.
    var idx = if (registryErrorMessage.registryErrorMessageOf() != null) 1 else 0
    if (!showOnlyInstalled) {
        if (recommendedAgents.isNotEmpty()) { idx++; for (a in recommendedAgents) { if (a.id == targetId) return idx; idx++ } }
        if (otherMarketplaceAgents.isNotEmpty()) {
            // The other-agents header exists only when the recommended section does, as in
            // registryPanelItems; without recommended agents the other agents follow the banner
            // directly.
            if (recommendedAgents.isNotEmpty()) idx++
            for (a in otherMarketplaceAgents) { if (a.id == targetId) return idx; idx++ }
        }
    } else {
        // The installed-only view has no header rows, so agents are numbered straight after the
        // optional banner.
        for (a in filteredAgents) { if (a.id == targetId) return idx; idx++ }
    }
    // -1 means the agent is in no shown row; onAgentSelected then skips scrolling.
    return -1
}

private fun onFocusChanged(isPanelFocused: MutableState<Boolean>, it: FocusState) {
    isPanelFocused.setPanelFocused(it.hasFocus)
}

private fun onSearchQueryChanged(
    triggerSearch: (String, Boolean) -> Unit,
    registrySearchQuery: MutableState<String>, query: String
) {
    // The query is stored before the search so the Retry button reruns this text; typing passes
    // false for forceRefresh, while Retry passes true.
    registrySearchQuery.setRegistrySearchQuery(query)
    triggerSearch(query, false)
}

private fun onAgentSelected(
    getLazyColumnIndex: (String) -> Number, scope: CoroutineScope,
    selectedRegistryAgent: MutableState<AcpRegistryEntry?>,
    listState: LazyListState, agent: AcpRegistryEntry
) {
    selectedRegistryAgent.setSelectedRegistryAgent(agent)
    // The index comes back as a Number and is narrowed to Int for the list state; negative values
    // mean no matching row.
    val itemIndex = getLazyColumnIndex(agent.id).toInt()
    // Scrolling suspends, so it runs in a coroutine of scope rather than in this handler.
    if (itemIndex >= 0) scope.launch { listState.scrollListToItem(itemIndex) }
}

@Composable
private fun DiagnosticsToggleLabel(showDiagnostics: MutableState<Boolean>) {
    Text(if (showDiagnostics.isDiagnosticsShown()) AcpHostBundle.message("acp.registry.hide.diagnostics") else AcpHostBundle.message("acp.registry.show.diagnostics"))
}

@Composable
private fun ErrorDetailsText(registryErrorDetails: MutableState<String?>) {
    // The box caps its height at 150 dp and scrolls, so long diagnostics stay inside it and leave
    // room for the list below.
    Box(modifier = Modifier.fillMaxWidth().heightIn(max = 150.dp).verticalScroll(rememberScrollState()).padding(8.dp)) {
        Text(registryErrorDetails.registryErrorDetailsOf()!!, style = JewelTheme.editorTextStyle.copy(fontSize = 10.sp))
    }
}

// Fills the registry list: an error row when fetching failed, then either the
// recommended and other marketplace agents, or only the filtered agents.
private fun LazyListScope.registryPanelItems(
  showOnlyInstalled: Boolean, recommendedAgents: List<AcpRegistryEntry>, otherMarketplaceAgents: List<AcpRegistryEntry>, filteredAgents: List<AcpRegistryEntry>, registryErrorMessage: MutableState<String?>, triggerSearch: (Any?, Any?) -> Unit, registrySearchQuery: MutableState<String>, localConfig: AcpServers?,
  selectedRegistryAgent: MutableState<AcpRegistryEntry?>, updateAvailableAgents: MutableState<Set<String>>, isPanelFocused: MutableState<Boolean>, focusRequester: FocusRequester,
) {
  // The error row comes first, which is why indexOfAgent starts counting at 1 when a message is
  // set.
  if (getRegistryErrorMessage(registryErrorMessage) != null) {
    item {
      registryErrorItem(triggerSearch, registrySearchQuery, registryErrorMessage)
    }
  }
  if (!showOnlyInstalled) {
    if (recommendedAgents.isNotEmpty()) {
      item { recommendedHeader() }
      // Lazy list keys must be unique across the whole list, so the three key functions must not
      // give one key to the same agent in two sections.
      items(
        recommendedAgents.size,
        key = { index -> recommendedAgentKey(recommendedAgents[index]) },
        contentType = { null },
      ) { index ->
        registryAgentItem(
          recommendedAgents, index, localConfig, selectedRegistryAgent,
          updateAvailableAgents, isPanelFocused, focusRequester,
        )
      }
    }
    if (otherMarketplaceAgents.isNotEmpty()) {
      if (recommendedAgents.isNotEmpty()) {
        item { otherMarketplaceHeader() }
      }
      items(
        otherMarketplaceAgents.size,
        key = { index -> otherMarketplaceAgentKey(otherMarketplaceAgents[index]) },
        contentType = { null },
      ) { index ->
        registryAgentItem(
          otherMarketplaceAgents, index, localConfig, selectedRegistryAgent,
          updateAvailableAgents, isPanelFocused, focusRequester,
        )
      }
    }
  } else {
    items(
      filteredAgents.size,
      key = { index -> filteredAgentKey(filteredAgents[index]) },
      contentType = { null },
    ) { index ->
      registryAgentItem(
        filteredAgents, index, localConfig, selectedRegistryAgent,
        updateAvailableAgents, isPanelFocused, focusRequester,
      )
    }
  }
}


@Composable
private fun acpDetailsPanelUpdate(
    agent: AcpRegistryEntry,
    isInstalled: Boolean,
    onInstall: () -> Unit,
    onUninstall: () -> Unit,
    modifier: Modifier,
    isInstalling: Boolean,
    hasUpdate: Boolean,
    agentConfig: AcpAgentConfig?,
    onUpdateAgentConfig: ((AcpAgentConfig?, String?) -> Unit)?,
    onEditEnv: (() -> Unit)? = null,
    onEditArgs: (() -> Unit)? = null,
) {
    // The arguments are passed through unchanged and in the same order.
    AcpDetailsPanel(
        agent,
        isInstalled,
        onInstall,
        onUninstall,
        modifier,
        isInstalling,
        hasUpdate,
        agentConfig,
        onUpdateAgentConfig,
        onEditEnv,
        onEditArgs
    )
}


/**
 * Records the row height while the row is not being dragged, so a dragged frame does not feed
 * the measure.
 */
private fun onArgRowPositioned(isDragged: Boolean, itemHeightPx: MutableFloatState, coords: LayoutCoordinates) {
    // Zero heights from rows not yet laid out are ignored, and while a row is dragged the height
    // measured at rest stays in place.
    if (!isDragged && coords.size.height > 0) {
        setArgItemHeightPx(itemHeightPx, coords.size.height.toFloat())
    }
}

/** Vertical offset of an argument row: follows the drag while dragged, otherwise none. */
private fun Density.argDragOffset(isDragged: Boolean, dragOffsetY: MutableFloatState): IntOffset =
    IntOffset(x = 0, y = if (isDragged) argDragOffsetY(dragOffsetY).roundToInt() else 0)


// Error box shown in the registry list, with a button that reruns the current search.
@Composable
private fun RegistryErrorItem(triggerSearch: (String, Boolean) -> Unit, registrySearchQuery: MutableState<String>, registryErrorMessage: MutableState<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(JewelTheme.globalColors.text.error.copy(alpha = 0.08f))
            .border(1.dp, JewelTheme.globalColors.text.error.copy(alpha = 0.5f))
            .padding(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AllIconsKeys.General.Warning, contentDescription = null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
            Text(registryErrorMessageValue(registryErrorMessage)!!, modifier = Modifier.weight(1f), color = JewelTheme.globalColors.text.error, fontSize = 11.sp)
            OutlinedButton(
                onClick = { triggerSearch(registrySearchQueryValue(registrySearchQuery), true) },
                content = { Text("Retry", fontSize = 11.sp) }
            )
        }
    }
    // The spacer sits outside the bordered column and separates the error box from the next row.
    Spacer(Modifier.height(4.dp))
}

