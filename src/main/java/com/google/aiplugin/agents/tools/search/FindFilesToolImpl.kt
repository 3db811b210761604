/*
 * Provides the find-files tool on top of the FindFilesTool helpers. The handler rejects a blank
 * pattern and validates a non-empty folder argument through validatePath, then passes that result
 * to FindFilesTool.findFiles so the folder need not be checked again. The payload lists the found
 * files as project-relative paths, while the response lists them with line counts.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class FindFilesArgs(
  @ToolArgument("A file name (or part of one) or a glob such as *.kt or src/**/*Test.kt.") val pattern: String,
  @ToolArgument("The folder to search in; the whole project when empty.", optional = true) val directory: String = "",
  @ToolArgument("With a folder: how deep to look below it (1-10); 0 uses the index.", optional = true) val maxDepth: Int = 0,
)

/**
 * Shown while the tool runs; files starts empty, and the summary reads, for example, "Found 1 file
 * matching *.kt".
 */
@Serializable
data class FindFilesPayload(override val args: FindFilesArgs, val files: List<String> = emptyList()) : ToolCallPayload<FindFilesArgs> {
  override val summary: String
    get() = "Found ${files.size} file${if (files.size == 1) "" else "s"} matching ${args.pattern}"
}

/** The agent's find-files tool over the helpers of [FindFilesTool]. */
@ToolDescription(summary = "Finds files in the project by name or glob.")
@ToolResult("The paths of the matching files, with their line counts.")
class FindFilesToolImpl : Tool<FindFilesArgs>, FindFilesTool {
  override val name = "find_files"
  override val serializationId = "FindFilesTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<FindFilesArgs>> = FindFilesPayload.serializer()

  override fun createHandler(context: ToolContext, args: FindFilesArgs) = ToolHandler { step, _ ->
    step.updatePayload(FindFilesPayload(args))
    if (args.pattern.isBlank()) {
      step.setResponse(Response.error("pattern parameter is required and cannot be blank", ToolExecutionStatus.MALFORMATTED_TOOL_CALL))
      return@ToolHandler
    }
    // An empty directory skips validation and leaves it null; only a Failure stops the call, with
    // the message and status validatePath chose.
    val validation = args.directory.takeIf { it.isNotEmpty() }?.let { validatePath(context.permissionChecker, context.project, it) }
    if (validation is PathValidationResult.Failure) {
      step.setResponse(Response.error(validation.message, validation.status))
      return@ToolHandler
    }
    val calculator = ProjectRelativePathCalculator(context.project)
    val files =
      FindFilesTool.findFiles(context, args.pattern, calculator, directory = args.directory, validationResult = validation, maxDepth = args.maxDepth) {
        step.updatePayload(FindFilesPayload(args, it.map(calculator::getRelativePath)))
      }
    // The final list replaces anything the lambda published.
    step.updatePayload(FindFilesPayload(args, files.map(calculator::getRelativePath)))
    // A fresh LineCountBudget, 20,000,000 bytes by default, is made for each call, so counting
    // lines for one response never draws on another's budget.
    step.setResponse(
      Response.success(
        if (files.isEmpty()) "No files found matching ${args.pattern}"
        else "Found ${files.size} files:\n" + FindFilesTool.formatResponse(files, LineCountBudget())
      )
    )
  }
}
