/*
 * Collects the text and code snippets streamed for one review theme and builds a
 * ChangeReviewData.Theme from them. Tool handlers push snippets through dataReceiver. Each snippet
 * is appended to a concurrent queue and followed by onUpdate, and code snippets are matched to a
 * FileChange by path. markComplete and clearElements also call onUpdate, and toChangeReviewTheme
 * copies the queue as it stands at the time of the call.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.Volatile

class ThemeBuilder(
  val title: String,
  val importance: Importance,
  private val onUpdate: () -> Unit,
  val themeId: String = UUID.randomUUID().toString(),
  fileChanges: List<FileChange> = emptyList(),
) {
  /**
   * This object is created before fileChangeMap and elements are initialized, but its methods read
   * them only when called, so they must not be invoked during construction.
   */
  val dataReceiver: ChangeReviewToolReceiver =
    object :
      ChangeReviewTextToolHandler.DataReceiver, ChangeReviewDiffToolHandler.DataReceiver {
      override fun receiveText(text: String) {
        elements.add(
          ChangeReviewData.ThemeSnippetTextElement(id = UUID.randomUUID().toString(), text = text)
        )
        onUpdate()
      }

      override fun receiveCode(resolvedPath: String, chunk: DiffChunk, importance: Importance) {
        // An unparsable path simply leaves the snippet without a matching file change.
        val targetPath: Path? = runCatching { Paths.get(resolvedPath) }.getOrNull()
        // The lookup relies on Path equality with the keys built from each FileChange's path. A
        // path that names the same file in a different form, such as relative versus absolute,
        // finds no change, and fileChange is left null.
        val change = targetPath?.let { fileChangeMap[it] }
        elements.add(
          ChangeReviewData.ThemeSnippetCodeElement(
            id = UUID.randomUUID().toString(),
            chunk = chunk,
            path = resolvedPath,
            importance = importance,
            fileChange = change,
          )
        )
        onUpdate()
      }
    }

  /**
   * associateBy keeps the last FileChange when two share a path.
   */
  private val fileChangeMap = fileChanges.associateBy { it.path }

  /**
   * The queue keeps snippets in insertion order and lets receivers append while other threads
   * iterate or copy it.
   */
  private val elements = ConcurrentLinkedQueue<ChangeReviewData.ThemeSnippetElement>()

  fun hasElements(): Boolean = elements.isNotEmpty()

  fun hasTextElements(): Boolean = elements.any { it is ChangeReviewData.ThemeSnippetTextElement }

  fun hasCodeElements(): Boolean = elements.any { it is ChangeReviewData.ThemeSnippetCodeElement }

  val isComplete: Boolean
    get() = _isComplete

  /**
   * Volatile, so a completion set on one thread is visible to readers of isComplete on another.
   */
  @Volatile private var _isComplete = false

  fun clearElements() {
    elements.clear()
    onUpdate()
  }

  fun markComplete() {
    _isComplete = true
    onUpdate()
  }

  /**
   * toList takes a snapshot, so snippets added later do not appear in a theme that has already
   * been built.
   */
  fun toChangeReviewTheme() =
    ChangeReviewData.Theme(
      id = themeId,
      title = title,
      snippetElements = elements.toList(),
      importance = importance,
    )
}
