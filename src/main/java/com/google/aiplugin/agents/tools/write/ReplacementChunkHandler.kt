/*
 * Applies a requested set of text replacements to one file through the IDE document layer. The run
 * method finds the file and its document and stops if the document's checksum differs from the one
 * the tracker last recorded. It then computes the edited text and diff with
 * ReplacementChunkProcessor, asks for write permission with that diff, and writes on the EDT
 * inside a write command and a local-history action. The step payload is updated at each stage
 * with the display name, the diff and finally the critic result. After writing, the tracker
 * checksum is refreshed, and the response reports any partial failures and analysis findings.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.CriticIssueSummaryUtils
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.FileCriticReadinessProvider
import com.google.aiplugin.agents.tools.analyze.Warning
import com.google.aiplugin.agents.tools.analyze.toCriticIssue
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.fileModifiedBySomeoneElse
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.CriticResult
import com.google.studiobot.agentsdk.tools.FileInteractionListener
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.forVirtualFile
import com.google.studiobot.datamodel.data.markdownLanguageName
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Built per tool call; args carries the target absolute path and the replacement chunks, and
 * localFileSystem is where the path is resolved.
 */
class ReplacementChunkHandler(
  private val context: ToolContext,
  internal val args: ReplacementChunkArgs,
  private val localFileSystem: VirtualFileSystem,
) : ToolHandler {
  /**
   * Every exit path either sets a response on the step or, when permission is denied, returns
   * right after the permission check.
   */
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload is pushed to the step before any file access, so the args are recorded even if
    // lookup fails.
    var updatedPayload = ReplacementChunkPayload(args = args)
    step.updatePayload(updatedPayload)

    val virtualFile =
      try {
        // allowEmpty = true lets an empty file resolve, so the chunks can still be applied to it.
        findVirtualFile(args.absolutePath, localFileSystem, allowEmpty = true)
      } catch (e: IOException) {
        step.setResponse(
          Response.error(
            "error accessing file: ${e.message}",
            ToolExecutionStatus.ERR_IO_EXCEPTION,
          )
        )
        return
      }
    if (virtualFile == null) {
      step.setResponse(
        Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND),
      )
      return
    }
    val project = context.project
    val fileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, project)
    updatedPayload = updatedPayload.copy(displayName = fileInfo.displayName)
    step.updatePayload(updatedPayload)

    // A file can resolve and still have no document, for example when the document manager cannot
    // provide one for it; that case is reported as file not found.
    val document =
      readAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
        ?: run {
          step.setResponse(
            Response.error("could not get document", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
          )
          return
        }

    // Checks if the file has been externally modified since the last read.
    val expectedChecksum = context.documentTracker.getChecksum(args.absolutePath)
    // A null checksum means the tracker has no record for this path, so the external-modification
    // check is skipped rather than failed.
    if (expectedChecksum != null) {
      val actualChecksum = AgentDocumentTracker.calculateChecksum(document.text)
      if (actualChecksum != expectedChecksum) {
        step.setResponse(Response.fileModifiedBySomeoneElse(args.absolutePath))
        return
      }
    }

    // The argument chunks are copied field by field into the processor's own ReplacementChunk
    // type.
    val replacementChunks =
      args.replacementChunks.map { chunk ->
        ReplacementChunk(
          targetContent = chunk.targetContent,
          replacementContent = chunk.replacementContent,
          startLine = chunk.startLine,
          endLine = chunk.endLine,
          allowMultiple = chunk.allowMultiple,
        )
      }

    val mimeType = MimeType.forVirtualFile(project, virtualFile)
    // When no MIME type is known, the language falls back to an empty string.
    val language = mimeType?.let { it.markdownLanguageName() } ?: ""

    val replacementResult =
      ReplacementChunkProcessor.handleReplaceFileContent(
        originalContent = document.text,
        chunks = replacementChunks,
        config = ApplyReplacementsConfig(),
        language = language,
      )

    // Fail only when no replacement could be applied; partial failures are reported together with
    // the written result.
    if (
      replacementResult.errorMessage.isNotBlank() &&
        replacementResult.diffInfo.diffString.isNullOrBlank()
    ) {
      // Reached only when the processor reported errors and produced no diff; if some chunks
      // succeeded, execution continues and their errors are added to the output later.
      step.setResponse(
        Response.error(
          "All replacements failed:\n\n${replacementResult.errorMessage}",
          ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
        )
      )
      return
    }

    // The diff is stored in the payload before the permission request, so it is available while
    // approval is pending.
    updatedPayload = updatedPayload.copy(diffInfo = replacementResult.diffInfo)
    step.updatePayload(updatedPayload)

    val request =
      FilePermissionRequest.request(
        permissionCheckerContext =
          PermissionChecker.Context(context.project, context.permissionChecker),
        filePath = args.absolutePath,
        file = virtualFile,
        operation = FilePermission.FileOperation.WRITE,
        diffContent = replacementResult.diffInfo.diffString,
      )
    // Nothing has been written yet, so a denied request leaves the file untouched.
    if (!context.isPermissionApproved(step, request)) {
      return
    }

    context.fileInteractionReporter.registerInteraction(
      virtualFile,
      FileInteractionListener.InteractionType.WRITE,
    )

    // A non-null readiness means file analysis cannot run now. In that case initialErrors stays
    // null, and both the later change analysis and the flush in the write block are skipped.
    val fileCriticReadiness = FileCriticReadinessProvider.getReadiness(project, virtualFile)
    // Capture the file's existing errors before we write to it, so we can detect errors that may
    // have been introduced by the agent.
    val initialErrors =
      if (fileCriticReadiness != null) null else FileCritic.analyzeFile(project, virtualFile)

    // Document writes and local-history actions run on the EDT, so everything up to
    // historyAction.finish() runs there.
    withContext(Dispatchers.EDT) {
      if (updatedPayload.isNewFile) {
        AgentVcsIgnoreUtil.ignoreAdded(virtualFile)
      }

      AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
      )
      // The history action groups the write under the Gemini activity id; the finally block closes
      // it even if the write command throws.
      val historyAction =
        LocalHistory.getInstance().startAction("Agent Mode - replace text", DEFAULT_GEMINI_ACTIVITY_ID)
      try {
        WriteCommandAction.runWriteCommandAction(
          project,
          AgentsCoreBundle.message(
            "sml.studiobot.tools.file.edit.command.name",
            File(args.absolutePath).name,
          ),
          null,
          {
            // Files outside project content skip the read-only check and are edited directly.
            if (ProjectFileIndex.getInstance(project).isInContent(virtualFile)) {
              ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(listOf(virtualFile))
            }
            // diffInfo.after is asserted non-null here; the early return above only guarantees
            // that either the diff string is non-blank or there were no errors.
            applyDiffToDocument(document, replacementResult.diffInfo.after!!)
            FileDocumentManager.getInstance().saveDocument(document)
            // The flush runs only when a baseline error set exists, so the later comparison sees
            // the saved edits.
            initialErrors?.let { FileCritic.flushDocumentEdits(project, document) }
          },
        )
      } finally {
        historyAction.finish()
      }
    }
    // The checksum is taken from the saved document, so the next edit to this path passes the
    // external-modification check.
    context.documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(document.text),
    )

    // Warnings already introduced earlier in this trajectory for the same path are passed as
    // warnings to suppress, so they are not counted as new again.
    val warningsToSuppress =
      FileCritic.getPreviouslyIntroducedWarnings(trajectory, args.absolutePath)
    val errorChanges =
      if (initialErrors == null) null
      else FileCritic.analyzeChanges(project, virtualFile, initialErrors, warningsToSuppress)

    // The output starts with any partial-failure details, followed by either the plain write
    // message or the analysis description.
    val output = buildString {
      if (replacementResult.errorMessage.isNotBlank()) {
        appendLine("Partial edit applied, some replacement blocks could not be applied:")
        appendLine(replacementResult.errorMessage)
      }
      if (errorChanges == null) {
        append("file was written")
        // The skip note is added only when analysis was skipped for a reason other than
        // NOT_SUPPORTED.
        if (
          fileCriticReadiness != null &&
            fileCriticReadiness.severity != FileCriticReadinessProvider.Severity.NOT_SUPPORTED
        ) {
          append("\n\nNote: File analysis was skipped because: ${fileCriticReadiness.message}")
        }
      } else {
        append(errorChanges.describe("file was written", project, virtualFile))
      }
    }

    // isNewFile is cleared because the file now exists on disk; criticResult stays null whenever
    // analysis was skipped.
    updatedPayload =
      updatedPayload.copy(
        isNewFile = false,
        criticResult =
          errorChanges?.let {
            // Each warning list is converted once and reused both for the CriticResult and for its
            // summary header, which is built with AutoApproved status.
            val introduced = it.introduced.map(Warning::toCriticIssue)
            val fixed = it.fixed.map(Warning::toCriticIssue)
            val pre = it.stillPresent.map(Warning::toCriticIssue)
            CriticResult(
              introduced = introduced,
              fixed = fixed,
              preExisting = pre,
              summary =
                CriticIssueSummaryUtils.getHeaderText(
                  introduced,
                  fixed,
                  pre,
                  UserApprovalProvider.ApprovalStatus.AutoApproved,
                ),
            )
          },
      )
    step.updatePayload(updatedPayload)
    step.setResponse(Response.success(output))
  }
}
