package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.ModelApi
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.intellij.openapi.util.Key
import java.nio.file.Path
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** A change review: its state, what it was started from, and the agent that fills it. */
interface ChangeReviewSession {
  val state: StateFlow<ChangeReviewState>
  val metadata: SessionMetadata

  fun launchAgent(mode: ChangeReviewAgentMode, model: ModelApi)

  fun launchAgentWithNewChanges(mode: ChangeReviewAgentMode, fileChanges: List<FileChange>, model: ModelApi)

  fun stopAgent(reason: String)

  companion object {
    /** The session of a `.changereview` file, kept on the file. */
    val KEY: Key<Deferred<ChangeReviewSession?>> = Key.create("ChangeReviewSession")
  }
}

/** What a session was started from; [originatingChangesFlow] re-emits when those changes change. */
data class SessionMetadata(
  val sessionId: String,
  val entryPoint: ChangeReviewEvent.EntryPoint,
  val modelId: ModelId?,
  val originatingChangesFlow: Flow<FileChangesAndContents>?,
  val sourceConversationId: String?,
)

/** The changes to review and the text of each changed file as it will be. */
data class FileChangesAndContents(val fileChanges: List<FileChange>, val targetFileContents: Map<Path, String>)

/** Where a suggestion's fix stands. */
enum class FixState {
  DEFAULT,
  SELECTED,
  SENT_TO_AGENT,
  FAILED,
}

/** How far the review agent has come. */
sealed class ReviewGenerationProgress(val name: String) {
  open val atLeastOneThemeReady: Boolean
    get() = this == COMPLETE

  data object NOT_STARTED : ReviewGenerationProgress("NOT_STARTED")

  data class INITIAL_ANALYSIS(val subtext: String? = null) : ReviewGenerationProgress("INITIAL_ANALYSIS")

  class GENERATING_SUMMARY : ReviewGenerationProgress("GENERATING_SUMMARY")

  class GENERATING_THEMES : ReviewGenerationProgress("GENERATING_THEMES")

  class GENERATING_THEME(override val atLeastOneThemeReady: Boolean = false) : ReviewGenerationProgress("GENERATING_THEME")

  data object COMPLETE : ReviewGenerationProgress("COMPLETE")

  data class COMPLETE_WITH_ERROR(val subtext: String? = null) : ReviewGenerationProgress("COMPLETE_WITH_ERROR")

  data object CANCELLED : ReviewGenerationProgress("CANCELLED")

  companion object {
    /** The progress of a stored [name]; an unknown name is NOT_STARTED. */
    fun fromString(name: String): ReviewGenerationProgress =
      when (name) {
        "INITIAL_ANALYSIS" -> INITIAL_ANALYSIS()
        "GENERATING_SUMMARY" -> GENERATING_SUMMARY()
        "GENERATING_THEMES" -> GENERATING_THEMES()
        "GENERATING_THEME" -> GENERATING_THEME()
        "COMPLETE" -> COMPLETE
        "COMPLETE_WITH_ERROR" -> COMPLETE_WITH_ERROR()
        "CANCELLED" -> CANCELLED
        else -> NOT_STARTED
      }
  }
}

/** The status line shown for this progress; a subtext, when there is one, replaces it. */
fun ReviewGenerationProgress.getStatusText(): String =
  when (this) {
    is ReviewGenerationProgress.INITIAL_ANALYSIS -> subtext
    is ReviewGenerationProgress.COMPLETE_WITH_ERROR -> subtext
    else -> null
  } ?: ChangeReviewBundle.message("change.review.status.${name.lowercase().replace('_', '.')}")

fun isThemeGenerationPhase(progress: ReviewGenerationProgress): Boolean =
  progress is ReviewGenerationProgress.GENERATING_THEMES || progress is ReviewGenerationProgress.GENERATING_THEME
