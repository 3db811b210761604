/*
 * Turns the live review session into navigation and content-pane state, and holds the user's own
 * UI choices: collapsed groups and file groups, the selected group and item, and code diff
 * toggles. Session-derived flows switch to each new session model through flatMapLatest and are
 * held as eager StateFlows in the given scope, so reading .value gives the latest result without
 * collecting. Selection methods write two private ID flows, and selectedItem, isOverviewSelected
 * and contentPanelElements recompute from them. Marking items reviewed writes to the session, then
 * may collapse fully reviewed file groups and advance the selection. reset clears only this local
 * UI state and also runs on dispose.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.studio.ml.bot.combineStateIn
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.intellij.openapi.Disposable
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Owns navigation-specific state and derived state for the change review panel:
 *
 * Inputs
 * - User interactions (group expand/collapse, item selection, UI toggles).
 * - Live review models flowing into [sessionState].
 *
 * Outputs
 * - Navigation + content panel state flows consumed by the UI.
 *
 * Update strategy
 * - Derives streams from [sessionState] using `flatMapLatest` so updates fan out and are cancelled
 *   when the model changes.
 * - Folds into `StateFlow`s with `stateIn(scope, …)` to keep consumers synchronous and lifecycle-bound
 *   to the `CoroutineScope` provided via constructor.
 */
class ChangeReviewNavigationController(
    private val sessionState: StateFlow<ChangeReviewState>,
    scope: CoroutineScope,
    settings: ChangeReviewSettings = ChangeReviewSettings.getInstance(),
) : Disposable {
  // User interaction state
  private val _collapsedGroupIds = MutableStateFlow<Set<String>>(emptySet())
  /**
   * Holds the keys of file groups that are currently collapsed; it is written by
   * setFileGroupExpanded, including the automatic collapse after review.
   */
  private val _collapsedFileGroupKeys = MutableStateFlow<Set<String>>(emptySet())
  private val _selectedNavigationGroupId = MutableStateFlow<String?>(null)
  private val _selectedNavigationItemId = MutableStateFlow<String?>(null)
  /**
   * Holds only the choices the user made explicitly; a missing key reads as false in
   * toggleCodeDiff.
   */
  private val _userToggledCodeDiffs = MutableStateFlow<Map<GroupAndElementId, Boolean>>(emptyMap())

  val collapsedNavigationGroupIds: StateFlow<Set<String>> = _collapsedGroupIds.asStateFlow()
  val collapsedFileGroupKeys: StateFlow<Set<String>> = _collapsedFileGroupKeys.asStateFlow()
  val userToggledCodeDiffs: StateFlow<Map<GroupAndElementId, Boolean>> = _userToggledCodeDiffs.asStateFlow()

  // Source data
  val showReviewedChunksInNav: StateFlow<Boolean> = settings.showReviewedChunksInNav

  // Derived flows with cancellation support
  val reviewedNavigationItemIds: StateFlow<Set<String>> = sessionState
    .flatMapLatest { it.reviewedItemIds }
    .stateIn(scope, SharingStarted.Eagerly, sessionState.value.reviewedItemIds.value)

  /**
   * The initial value comes from the current session model, so the first value readers see is the
   * real one and not a placeholder.
   */
  val stillGeneratingGroupIds: StateFlow<Set<String>> = sessionState
    .flatMapLatest { it.inProgressThemes }
    .stateIn(scope, SharingStarted.Eagerly, sessionState.value.inProgressThemes.value)

  val generationProgress: StateFlow<ReviewGenerationProgress> = sessionState
    .flatMapLatest { it.generationProgress }
    .stateIn(scope, SharingStarted.Eagerly, sessionState.value.generationProgress.value)

  /**
   * Unlike the flows above, this one starts as an empty list and not as the current themes.
   */
  val navigationGroups = sessionState
    .flatMapLatest { it.themes }
    .map { themes -> themes.map { it.toNavigationGroup() } }
    .stateIn(scope, SharingStarted.Eagerly, emptyList())

  // Create a map of group ID to group for efficient lookup - derived from navigationGroups
  private val navigationGroupsById = navigationGroups
      .mapStateIn(scope) { groups -> groups.associateBy { it.id } }

  // Create a map of item ID to item for efficient lookup - derived from navigationGroups
  private val navigationItemsById = navigationGroups
      .mapStateIn(scope) { groups ->
        groups
            .flatMap { group -> group.codeItems }
            .flatMap { item -> item.chunkIds.map { id -> id to item } }
            .toMap()
      }

  /**
   * Recomputes whenever any of the five inputs emits; the reviewed IDs come directly from the
   * session stream and not from reviewedNavigationItemIds.
   */
  val visibleNavigationGroups = combine(
      navigationGroups,
      showReviewedChunksInNav,
      sessionState.flatMapLatest { it.reviewedItemIds },
      stillGeneratingGroupIds,
      generationProgress
  ) { groups, userTogglePref, reviewedItems, stillGenerating, progress ->
      visibleNavigationGroups(groups, userTogglePref, reviewedItems, stillGenerating, progress)
  }.stateIn(scope, SharingStarted.Eagerly, emptyList())

  /**
   * Pairs each visible item with its group, keeping group order; moveSelection and
   * selectNextUncheckedItem walk the list in this order.
   */
  val flattenedVisibleNavigationItems = visibleNavigationGroups
      .map { groups -> groups.flatMap { group -> group.codeItems.map { group to it } } }
      .stateIn(scope, SharingStarted.Eagerly, emptyList())

  // State that may be consumed by UI
  val selectedNavigationGroupId = _selectedNavigationGroupId.asStateFlow()

  /**
   * This is null when no group is selected or when the selected ID is no longer among the groups.
   */
  val selectedNavigationGroup: StateFlow<NavigationPaneModel.GroupEntry?> =
      combineStateIn(scope, navigationGroupsById, _selectedNavigationGroupId) { groups, selectedId ->
        groups[selectedId]
      }

  val selectedNavigationItemId = _selectedNavigationItemId.asStateFlow()
  /**
   * The lookup goes through the chunk-ID map, so a selected ID matching any chunk of an item
   * resolves to that item.
   */
  val selectedNavigationItem: StateFlow<NavigationPaneModel.CodeEntry?> =
      combineStateIn(scope, navigationItemsById, _selectedNavigationItemId) { items, selectedId ->
        items[selectedId]
      }

  /**
   * It yields a pair only when both the group and the item resolve, otherwise null.
   */
  val selectedItem: StateFlow<Pair<NavigationPaneModel.GroupEntry, NavigationPaneModel.CodeEntry>?> =
      combineStateIn(scope, selectedNavigationGroup, selectedNavigationItem) { group, item ->
        if (group != null && item != null) {
          group to item
        } else {
          null
        }
      }

  /**
   * This tests the raw IDs, so a selection whose IDs no longer resolve still does not count as the
   * overview.
   */
  val isOverviewSelected: StateFlow<Boolean> =
      combineStateIn(scope, _selectedNavigationItemId, _selectedNavigationGroupId) { item, group ->
        item == null && group == null
      }

  /**
   * This is false while no item is visible, and it stays false until the first list of items
   * emits.
   */
  val isNavigationEnabled: StateFlow<Boolean> =
      flattenedVisibleNavigationItems
          .map { it.isNotEmpty() }
          .stateIn(scope, SharingStarted.Eagerly, false)

  /**
   * The content panel looks up this map with the selected navigation group ID.
   */
  private val themesById: StateFlow<Map<String, ChangeReviewData.Theme>> = sessionState
      .flatMapLatest { it.themes }
      .map { themes -> themes.associateBy { it.id } }
      .stateIn(scope, SharingStarted.Eagerly, emptyMap())

  // Derived UI model - combines selected theme and reviewed items, then filters
  val contentPanelElements = combine(
    selectedNavigationGroupId,
    themesById,
    sessionState.flatMapLatest { it.reviewedItemIds },
    showReviewedChunksInNav
  ) { groupId, themesMap, reviewedItems, showReviewedInNav ->
    val selectedGroup = themesMap[groupId]
    // When no group is selected or the ID is unknown, the panel is empty.
    val contentElements = selectedGroup?.toContentPaneElements(reviewedItems) ?: emptyList()

    if (showReviewedInNav) {
      contentElements
    } else {
      // When reviewed chunks are hidden in navigation, reviewed code is hidden here too.
      filterReviewedElements(contentElements)
    }
  }.stateIn(scope, SharingStarted.Eagerly, emptyList())

  fun selectNavigationEntry(group: NavigationPaneModel.GroupEntry?, item: NavigationPaneModel.CodeEntry?, expandGroup: Boolean = false) {
    selectNavigationEntry(group?.id, item?.id, expandGroup)
  }

  /**
   * The group is set before the item, and each write emits on its own, so combined flows can
   * briefly see the new group with the old item.
   */
  fun selectNavigationEntry(groupId: String?, itemId: String?, expandGroup: Boolean = false) {
    _selectedNavigationGroupId.value = groupId
    _selectedNavigationItemId.value = itemId

    if (expandGroup && groupId != null) {
      setGroupExpanded(groupId, true)
    }
  }

  /**
   * This is an alias of selectNavigationEntry with the same arguments.
   */
  fun selectItem(groupId: String?, itemId: String?, expandGroup: Boolean = false) =
      selectNavigationEntry(groupId, itemId, expandGroup)

  fun selectNavigationOverviewEntry() {
    _selectedNavigationGroupId.value = null
    _selectedNavigationItemId.value = null
  }

  /**
   * This is an alias of selectNavigationOverviewEntry.
   */
  fun selectOverview() = selectNavigationOverviewEntry()

  fun setGroupExpanded(groupId: String, isExpanded: Boolean) {
    val isCollapsed = !isExpanded
    // update retries on concurrent writes; adding an ID already present or removing one that is
    // absent leaves the set unchanged.
    _collapsedGroupIds.update { collapsedGroups ->
      if (isCollapsed) {
        collapsedGroups + groupId
      } else {
        collapsedGroups - groupId
      }
    }
  }

  fun setGroupCollapsed(groupId: String, isCollapsed: Boolean) {
    val isExpanded = !isCollapsed

    setGroupExpanded(groupId, isExpanded)
  }

  fun toggleGroupCollapsed(groupId: String) {
    val isCollapsed = groupId in _collapsedGroupIds.value

    // groupId not present = expanded -> toggle to collapsed
    // groupId present = collapsed -> toggle to expanded
    setGroupExpanded(groupId, isCollapsed)
  }

  fun setFileGroupExpanded(fileGroupKey: String, isExpanded: Boolean) {
    val isCollapsed = !isExpanded
    _collapsedFileGroupKeys.update { keys ->
      if (isCollapsed) keys + fileGroupKey else keys - fileGroupKey
    }
  }

  fun setCodeDiffCollapsed(groupId: String, codeId: String, isCollapsed: Boolean) {
    // An explicit entry stays in the map until reset, even after its element disappears.
    _userToggledCodeDiffs.update { it + (GroupAndElementId(groupId, codeId) to isCollapsed) }
  }

  fun toggleCodeDiff(groupId: String, codeId: String) {
    // With no prior toggle the state reads as false, so the first toggle collapses the diff.
    val currState = _userToggledCodeDiffs.value[GroupAndElementId(groupId, codeId)] ?: false

    setCodeDiffCollapsed(groupId, codeId, !currState)
  }

  fun setItemReviewed(itemId: String, reviewed: Boolean, advanceOnReviewed: Boolean = false) {
    setItemsReviewed(listOf(itemId), reviewed, advanceOnReviewed)
  }

  fun setItemsReviewed(itemIds: Collection<String>, reviewed: Boolean, advanceOnReviewed: Boolean = false) {
    // The session is written first because the steps below read its reviewed set.
    sessionState.value.setItemsReviewState(itemIds, reviewed)
    if (reviewed) {
      // Un-reviewing never re-expands a file group.
      autoCollapseFileGroupsIfAllReviewed(itemIds)
    }
    if (reviewed && advanceOnReviewed) {
      selectNextUncheckedItem()
    }
  }

  fun toggleCurrentItemReviewed() {
    val item = selectedNavigationItem.value
    if (item != null) {
      // An item counts as reviewed only when all its chunks are reviewed; with 2 of 3 reviewed it
      // marks all 3 as reviewed and advances.
      val isReviewed = item.chunkIds.all { id -> sessionState.value.reviewedItemIds.value.contains(id) }
      setItemsReviewed(item.chunkIds, !isReviewed, advanceOnReviewed = true)
    }
  }

  fun autoCollapseFileGroupsIfAllReviewed(itemIds: Collection<String>) {
    val reviewed = sessionState.value.reviewedItemIds.value
    val itemsById = navigationItemsById.value

    // Each file group is evaluated once, based on the first item seen for it
    val evaluatedKeys = mutableSetOf<String>()
    for (itemId in itemIds) {
      // Unknown IDs and items without a file group key are skipped.
      val item = itemsById[itemId] ?: continue
      val key = item.fileGroupKey ?: continue
      // Only the first item seen for a key decides; an empty groupChunkIds never collapses the
      // group.
      if (evaluatedKeys.add(key) && item.groupChunkIds.isNotEmpty() &&
          item.groupChunkIds.all { reviewed.contains(it) }) {
        setFileGroupExpanded(key, false)
      }
    }
  }

  fun selectNext() = moveSelection(delta = 1)

  fun selectPrevious() = moveSelection(delta = -1)

  /**
   * The overview sits at index -1 in a ring of size + 1 slots. With 3 items, starting from the
   * overview with delta 1 gives (-1+1+1).mod(4)-1 = 0; from index 2 it gives 4.mod(4)-1 = -1, the
   * overview; from the overview with delta -1 it gives 3-1 = 2, the last item.
   */
  fun moveSelection(delta: Int) {
    val items = flattenedVisibleNavigationItems.value
    if (items.isEmpty()) return

    val currentItemId = _selectedNavigationItemId.value
    // Matching is by chunk membership, so a selected item that is no longer visible yields -1 and
    // moves as if from the overview.
    val currentIndex = items.indexOfFirst { currentItemId != null && it.second.chunkIds.contains(currentItemId) }
    // Index -1 stands for the overview entry
    val nextIndex = (currentIndex + delta + 1).mod(items.size + 1) - 1
    if (nextIndex == -1) {
      selectNavigationOverviewEntry()
    } else {
      val (group, item) = items[nextIndex]
      selectNavigationEntry(group, item, expandGroup = true)
    }
  }

  /**
   * Starting from the overview, currentIndex is -1, so the first loop scans the whole list. The
   * wrap loop stops before the current item, so the current item is never reselected; if every
   * other item is reviewed, the selection stays.
   */
  fun selectNextUncheckedItem() {
    val items = flattenedVisibleNavigationItems.value
    if (items.isEmpty()) return

    val currentItemId = _selectedNavigationItemId.value
    val currentIndex = items.indexOfFirst { currentItemId != null && it.second.chunkIds.contains(currentItemId) }
    val reviewed = sessionState.value.reviewedItemIds.value

    // Look for next unchecked item after current
    for (i in (currentIndex + 1) until items.size) {
      val (group, item) = items[i]
      if (!item.chunkIds.all { reviewed.contains(it) }) {
        selectNavigationEntry(group, item, expandGroup = true)
        return
      }
    }

    // Wrap around: look for first unchecked item before current
    for (i in 0 until currentIndex.coerceAtLeast(0)) {
      val (group, item) = items[i]
      if (!item.chunkIds.all { reviewed.contains(it) }) {
        selectNavigationEntry(group, item, expandGroup = true)
        return
      }
    }
  }

  /**
   * Text-only groups are kept unchanged. A group whose code is all reviewed is dropped along with
   * its text. Each kept group emits its text elements before its code elements.
   */
  fun filterReviewedElements(elements: List<ContentPaneModel>): List<ContentPaneModel> {
    val groups = elements.groupBySubgroup()
    val filteredGroups = groups.mapNotNull { group ->
      if (group.codeElements.isEmpty()) return@mapNotNull group

      val filteredCode = group.codeElements.filterNot { it.isReviewed() }
      if (filteredCode.isEmpty()) null else group.copy(codeElements = filteredCode)
    }

    return filteredGroups.flatMap { it.textElements + it.codeElements }
  }

  /**
   * Resets the navigation state.
   * Clears selected items, collapsed groups and file groups, and toggled code diffs.
   */
  fun reset() {
    // This leaves the session's reviewed items untouched.
    _collapsedGroupIds.value = emptySet()
    _collapsedFileGroupKeys.value = emptySet()
    _selectedNavigationItemId.value = null
    _selectedNavigationGroupId.value = null
    _userToggledCodeDiffs.value = emptyMap()
  }

  /**
   * Disposal clears the local UI state through reset.
   */
  override fun dispose() = reset()
}
