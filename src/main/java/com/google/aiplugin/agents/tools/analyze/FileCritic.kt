/*
 * Measures how an agent's edit changed the problems the IDE reports in a file. analyzeFile
 * collects the warnings highlighted in the file's document. analyzeChanges runs it again after the
 * edit and sorts the result against the list taken before the edit, leaving out problems that
 * getPreviouslyIntroducedWarnings finds were already reported by earlier replacement-chunk edits
 * of the same path. ErrorChanges.describe turns the three lists into text for the agent, and
 * CriticIssueSummaryUtils counts them into a short header.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.write.ReplacementChunkPayload
import com.google.studiobot.agentsdk.tools.CriticIssue
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A problem the IDE's analysis reports in a file, at a 1-based line. */
data class Warning(val message: String, val severity: String, val line: Int) {
  fun sameProblem(other: Warning) = message == other.message && severity == other.severity
}

fun Warning.toCriticIssue() = CriticIssue(message, severity, line)

/** Compares a file's problems before and after an agent's edit. */
object FileCritic {
  class ErrorChanges(val introduced: List<Warning>, val fixed: List<Warning>, val stillPresent: List<Warning>) {
    /**
     * The prefix comes first, then a titled section for each non-empty list. When nothing was
     * introduced, a closing note says so, so an edit that only fixed one problem yields the
     * prefix, the fixed section and that note.
     */
    fun describe(prefix: String, project: Project, file: VirtualFile): String =
      buildString {
        append(prefix)
        fun list(title: String, warnings: List<Warning>) {
          if (warnings.isNotEmpty()) append("\n\n$title\n" + warnings.joinToString("\n") { "- line ${it.line}: ${it.message} (${it.severity})" })
        }
        list("The edit introduced these problems in ${file.name}:", introduced)
        list("The edit fixed these problems:", fixed)
        list("These problems were there before and remain:", stillPresent)
        if (introduced.isEmpty()) append("\n\nNo new problems were found in ${file.name}.")
      }
  }

  suspend fun analyzeFile(project: Project, file: VirtualFile): List<Warning> =
    readAction {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@readAction emptyList()
      // Document lines are 0-based, hence the +1; a file without a document yields no warnings.
      DaemonCodeAnalyzerImpl.getHighlights(document, "WARNING", project).map { Warning(it.description, it.severity, document.getLineNumber(it.startOffset) + 1) }
    }

  /** Makes the analysis see the document's latest text (the stand-in analysis reads the document directly). */
  fun flushDocumentEdits(project: Project, document: Document) = Unit

  /** The problems earlier edits of [path] in this trajectory introduced; they are not reported again. */
  fun getPreviouslyIntroducedWarnings(trajectory: Trajectory, path: String): List<Warning> =
    trajectory.steps.filterIsInstance<ToolCallStep>().mapNotNull { it.payload as? ReplacementChunkPayload }
      .filter { it.args.absolutePath == path }
      .flatMap { it.criticResult?.introduced.orEmpty() }
      .map { Warning(it.message, it.severity, it.line) }

  suspend fun analyzeChanges(project: Project, file: VirtualFile, initial: List<Warning>, suppress: List<Warning>): ErrorChanges {
    val current = analyzeFile(project, file)
    // Matching is by presence, not count: if the file had one unused-import warning and now has
    // two, both count as still present and none as introduced.
    val introduced = current.filter { w -> initial.none(w::sameProblem) && suppress.none(w::sameProblem) }
    val fixed = initial.filter { w -> current.none(w::sameProblem) }
    // These are taken from the current list, so they carry their lines after the edit, while fixed
    // ones keep their lines from before it.
    val stillPresent = current.filter { w -> initial.any(w::sameProblem) }
    return ErrorChanges(introduced, fixed, stillPresent)
  }
}

/** Says why a file cannot be analysed now, or null when it can. */
object FileCriticReadinessProvider {
  enum class Severity {
    NOT_SUPPORTED,
    NOT_READY,
  }

  data class Readiness(val severity: Severity, val message: String)

  /**
   * Directories and files with no text document are not supported; any other file gets null.
   */
  fun getReadiness(project: Project, file: VirtualFile): Readiness? =
    if (file.isDirectory || FileDocumentManager.getInstance().getDocument(file) == null) Readiness(Severity.NOT_SUPPORTED, "${file.name} is no text file") else null
}

object CriticIssueSummaryUtils {
  fun getHeaderText(introduced: List<CriticIssue>, fixed: List<CriticIssue>, preExisting: List<CriticIssue>, status: UserApprovalProvider.ApprovalStatus): String {
    val parts = buildList {
      if (introduced.isNotEmpty()) add("${introduced.size} new problem${if (introduced.size == 1) "" else "s"}")
      if (fixed.isNotEmpty()) add("${fixed.size} fixed")
      if (preExisting.isNotEmpty()) add("${preExisting.size} remaining")
    }
    // For example, one introduced and two fixed give "1 new problem, 2 fixed".
    return if (parts.isEmpty()) "No problems found" else parts.joinToString(", ")
  }
}
