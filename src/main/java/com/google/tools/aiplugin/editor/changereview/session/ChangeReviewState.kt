/*
 * Holds one review's UI state as a set of state flows seeded from the constructor arguments, which
 * from() fills field by field from persisted data. The review data itself is private and changes
 * only through setChangeReviewData, while the Part wrappers and themes derive read-only flows from
 * it, so each follows the data as it changes. The other flows are public and mutable, and the
 * update helpers change them with atomic read-modify-write steps.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The state of one review of [fileChanges]: what the agents produced so far and what the user did with it. */
class ChangeReviewState(
  val fileChanges: List<FileChange>,
  fixConversationId: String? = null,
  generationProgress: ReviewGenerationProgress? = null,
  changeReviewData: ChangeReviewData? = null,
  fixStates: FixStates = emptyMap(),
  inProgressThemes: Set<String> = emptySet(),
  reviewedItemIds: Set<String> = emptySet(),
  editedFixPrompts: Map<String, String> = emptyMap(),
  commentThreads: List<CommentThread> = emptyList(),
) {
  private val _changeReviewData = MutableStateFlow(changeReviewData)
  val changeReviewData: StateFlow<ChangeReviewData?> = _changeReviewData.asStateFlow()

  /** The fix state of each suggestion, by suggestion id. */
  val fixPrompts = MutableStateFlow(fixStates)
  /**
   * A null progress, as from data stored without one, starts as NOT_STARTED.
   */
  val generationProgress = MutableStateFlow(generationProgress ?: ReviewGenerationProgress.NOT_STARTED)
  private val _fixConversationId = MutableStateFlow(fixConversationId)
  val fixConversationId: StateFlow<String?> = _fixConversationId.asStateFlow()
  val editedFixPrompts = MutableStateFlow(editedFixPrompts)
  val activeConversation = MutableStateFlow<ReviewConversation?>(null)
  val commentThreads = MutableStateFlow(commentThreads)
  val reviewedItemIds = MutableStateFlow(reviewedItemIds)
  val inProgressThemes = MutableStateFlow(inProgressThemes)

  /** A part of the review data, followed as a flow. */
  class Part<T>(val flow: Flow<T>)

  /** The check's analysis, its suggestions and its summary (with the description); null until the check has them. */
  val issuesState = Part(_changeReviewData.map { it?.analysis })
  val reviewSuggestionsState = Part(_changeReviewData.map { it?.summary?.suggestions })
  val descriptionState = Part(_changeReviewData.map { it?.summary })
  val mode = Part(_changeReviewData.map { it?.mode })
  /**
   * Unlike the Parts, themes is never null: missing data and data with no themes both give an
   * empty list.
   */
  val themes: Flow<List<ChangeReviewData.Theme>> = _changeReviewData.map { it?.themes.orEmpty() }

  fun updateFixState(ids: Collection<String>, state: FixState) {
    // Map plus map overwrites ids already present: {a=SELECTED} updated with ids [a, b] and FAILED
    // becomes {a=FAILED, b=FAILED}.
    fixPrompts.update { states -> states + ids.associateWith { state } }
  }

  fun updateCommentThreads(transform: (List<CommentThread>) -> List<CommentThread>) {
    commentThreads.update(transform)
  }

  fun setItemsReviewState(ids: Collection<String>, reviewed: Boolean) {
    // Set arithmetic, so adding an id that is already there or removing one that is absent leaves
    // the set unchanged.
    reviewedItemIds.update { if (reviewed) it + ids else it - ids.toSet() }
  }

  fun setFixConversationId(id: String?) {
    _fixConversationId.value = id
  }

  fun setChangeReviewData(transform: (ChangeReviewData?) -> ChangeReviewData?) {
    // update may run transform more than once when another writer changes the value at the same
    // time, so transform must have no side effects.
    _changeReviewData.update(transform)
  }

  companion object {
    fun from(data: PersistedData) =
      ChangeReviewState(
        data.fileChanges,
        data.fixConversationId,
        data.generationProgress,
        data.changeReviewData,
        data.suggestionFixStates,
        data.inProgressThemes,
        data.reviewedItemIds,
        data.editedFixPrompts,
        data.commentThreads,
      )
  }
}
