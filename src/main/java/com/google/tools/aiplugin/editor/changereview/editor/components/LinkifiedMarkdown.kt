/*
 * Linkifies markdown text on a background dispatcher and renders the result with a Jewel Markdown
 * component. rememberLinkifiedMarkdown returns the raw markdown at first. A LaunchedEffect then
 * fills a PathTracker from the given file changes, from backtick-quoted relative paths that
 * resolve to existing files under the project base path, and from paths found in the text, and
 * swaps in the linkified string when it differs. LinkifiedMarkdown renders that string and, unless
 * a click handler is given, opens clicked URLs through navigateToPath.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.android.studio.ml.bot.ui.compose.components.LocalProject
import com.android.studio.ml.linkify.PathTracker
import com.android.studio.ml.linkify.linkifyMarkdown
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.components.markdown.StudioBotMarkdownStyling
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.io.FileUtil

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.jewel.markdown.Markdown

/**
 * Captures the text between two backticks on a single line; for `src/a.kt:12` the group is
 * "src/a.kt:12".
 */
private val BACKTICK_PATH_REGEX = Regex("`([^`\\n]+)`")

/**
 * A utility function that can be used to linkify markdown outside a Jewel [Markdown] component.
 */
@Composable
fun rememberLinkifiedMarkdown(
  markdown: String,
  fileChanges: List<FileChange> = emptyList(),
  ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
): String {
  val project = LocalProject.current
  // Keyed on the same inputs as the effect, so new markdown shows its raw text until the
  // background pass finishes.
  var linkifiedText by remember(markdown, project, fileChanges) { mutableStateOf(markdown) }

  LaunchedEffect(markdown, project, fileChanges, ioDispatcher) {
    try {
      // Without a project, with a disposed project or with blank markdown, the raw text is kept.
      if (project != null && !project.isDisposed && markdown.isNotBlank()) {
        val linkifiedResult =
          withContext(ioDispatcher) {
            val tracker = PathTracker(basePath = project.basePath)
            // A relative change path is resolved against the base path when there is one, and a
            // change's virtual file path is tracked as well.
            fileChanges.forEach { fileChange ->
              val file =
                if (fileChange.path.isAbsolute) {
                  fileChange.path.toFile()
                } else {
                  project.basePath?.let { basePath -> File(basePath, fileChange.path.toString()) }
                    ?: fileChange.path.toFile()
                }
              tracker.trackPath(file)
              fileChange.virtualFile?.let { vFile -> tracker.trackPath(File(vFile.path)) }
            }
            project.basePath?.let { basePath ->
              val baseFile = File(basePath).canonicalFile
              BACKTICK_PATH_REGEX.findAll(markdown).forEach { match ->
                val rawCandidate =
                  match.groupValues[1]
                    .substringBefore(':') // Handle `file.ts:123`
                    .substringBefore('#') // Handle `file.ts#123`
                    .trim()

                // Suffixes are cut first, so "src/a.kt#L4" becomes "src/a.kt", while a group such
                // as ":5" ends up empty and is skipped.
                if (rawCandidate.isEmpty()) return@forEach
                val normalizedCandidate = FileUtil.toSystemIndependentName(rawCandidate)
                if (normalizedCandidate.startsWith('/') || normalizedCandidate.contains(':'))
                  return@forEach // Skip absolute/Windows paths

                // Canonicalizing before the ancestor check resolves "..", so "../other.kt" outside
                // the base is dropped, and only files that exist get tracked.
                val candidateFile =
                  File(baseFile, normalizedCandidate).canonicalFile
                    .takeIf { FileUtil.isAncestor(baseFile, it, true) && it.exists() } ?: return@forEach
                tracker.trackPath(candidateFile)
              }
            }
            tracker.addPathsFromText(project, markdown)
            markdown.linkifyMarkdown(true, project, tracker)
          }
        // Disposal is checked again after the background work, and the state is written only when
        // the text changed.
        if (!project.isDisposed && linkifiedResult != linkifiedText) {
          linkifiedText = linkifiedResult
        }
      }
    } catch (e: Exception) {
      // ProcessCanceledException is rethrown; any other failure is logged and leaves the current
      // text shown.
      if (e is ProcessCanceledException) {
        throw e
      }
      Logger.getInstance(CoroutineScope::class.java)
        .warn("Failed to linkify markdown content", e)
    }
  }

  return linkifiedText
}

/** A [Markdown] component with linkification applied. */
@Composable
fun LinkifiedMarkdown(
  markdown: String,
  modifier: Modifier = Modifier,
  selectable: Boolean = true,
  fileChanges: List<FileChange> = emptyList(),
  ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  onUrlClick: ((String) -> Unit)? = null,
) {
  val project = LocalProject.current
  val linkifiedText = rememberLinkifiedMarkdown(markdown, fileChanges, ioDispatcher)

  val effectiveOnUrlClick =
    remember(project, onUrlClick) {
      // A caller's handler replaces navigation entirely; the default one ignores clicks when there
      // is no project or it is disposed.
      onUrlClick ?: { url ->
        if (project != null && !project.isDisposed) {
          navigateToPath(project, url)
        }
      }
    }

  val markdownStyling =
    StudioBotMarkdownStyling.create(
      onUrlClick = effectiveOnUrlClick,
    )

  Markdown(
    markdownContent = linkifiedText,
    modifier = modifier,
    selectable = selectable,
    onUrlClick = effectiveOnUrlClick,
    markdownStyling = markdownStyling,
  )
}
