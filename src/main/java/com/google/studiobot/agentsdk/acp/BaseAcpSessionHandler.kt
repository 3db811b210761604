/*
 * Records a prompt sent over an Agent Client Protocol session as steps on a MutableTrajectory, and
 * answers the agent's tool-call and permission requests. executePrompt adds the user query and
 * collects session updates. Text and thought chunks go into one running model-response step, and
 * tool-call events go into tool steps kept in pendingToolSteps by tool call id. A tool event first
 * closes the running model step, so later text opens a new one. Permission requests for tools
 * outside the conversation's MCP set go through AcpPermissionEvaluator; when the user must answer,
 * the matching tool step is marked as waiting. When the stream ends, fails or is cancelled, the
 * open model step and all unfinished pending tool steps get a final status, and the pending map is
 * emptied.
 */
package com.google.studiobot.agentsdk.acp

import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.ToolCallContent
import com.agentclientprotocol.model.ToolCallStatus
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.conversations.AcpConversationManager
import com.google.studiobot.agentsdk.conversations.AcpPermissionDecision
import com.google.studiobot.agentsdk.conversations.AcpPermissionOption
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.AgentSupervisorService
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.PermissionUserRequest
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.agentsdk.trajectory.stepsAfterLastTurnEnd
import com.agentclientprotocol.common.Event
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Subclasses supply the protocol version, the project used for service lookups and the dialect
 * that extracts raw tool names, and may override the open hooks for updates, content and argument
 * parsing.
 */
abstract class BaseAcpSessionHandler(
    override val protocolVersion: Int,
    protected val project: Project,
    protected val dialect: AcpDialect,
) : AcpSessionHandler {
  /**
   * Uses javaClass, so the logger is named after the concrete subclass, not this base class.
   */
  protected val logger: Logger = Logger.getInstance(javaClass)

  /**
   * Holds tool steps that are still open, keyed by ACP tool call id. The streaming path and the
   * permission prompt share it, so a permission request and later updates for the same id reuse
   * one step. It belongs to the handler, not to one turn, and is emptied by each turn's cleanup.
   */
  protected val pendingToolSteps = ConcurrentHashMap<String, MutableToolCallStepImpl>()

  /**
   * Holds per-turn state: the target trajectory and the model step that incoming chunks extend.
   * executePrompt creates a fresh instance for each call.
   */
  protected class TurnStreamingContext(val trajectory: MutableTrajectory) {
    // Set by handleContentUpdate and cleared by finalizeActiveModelStep; @Volatile makes a write
    // from one thread visible to reads on another.
    @Volatile var activeModelStep: ModelResponseStepImpl? = null

    // Only a step still RUNNING gets finalStatus, but the reference is cleared in every case so
    // the next chunk starts a new step; a second call does nothing.
    fun finalizeActiveModelStep(finalStatus: StepStatus = StepStatus.DONE) {
      activeModelStep?.let { step ->
        if (step.status == StepStatus.RUNNING) {
          trajectory.replaceStep(step, step.copy(status = finalStatus))
        }
        activeModelStep = null
      }
    }
  }

  /**
   * Removing entries inside forEach is allowed because ConcurrentHashMap iteration is weakly
   * consistent and does not throw on concurrent change.
   */
  protected fun finalizeAllActiveToolSteps(finalStatus: StepStatus = StepStatus.DONE) {
    pendingToolSteps.forEach { (id, step) ->
      if (!step.status.isFinalState) {
        step.status = finalStatus
      }
      pendingToolSteps.remove(id)
    }
  }

  override suspend fun executePrompt(
      session: ClientSession,
      text: String,
      blobs: List<Blob>,
      payloads: List<UserQueryStep.UserQueryPayload>,
      trajectory: MutableTrajectory,
  ) {
    // A query step is added only when none exists since the last turn end, so a query the caller
    // already recorded is not duplicated.
    val lastUserQueryStep = trajectory.stepsAfterLastTurnEnd().filterIsInstance<UserQueryStep>()
    if (lastUserQueryStep.isEmpty()) {
      trajectory.addStep(UserQueryStepImpl(trajectory.newStepId(), text, blobs = blobs, payloads = payloads))
    }
    val prompt = buildContentBlocks(text, blobs, payloads)
    val context = TurnStreamingContext(trajectory)

    try {
      // Suspends until the agent's turn ends; events other than SessionUpdateEvent are dropped.
      session.prompt(prompt).collect { event -> if (event is Event.SessionUpdateEvent) handleSessionUpdate(event.update, context) }
    } catch (e: CancellationException) {
      // On cancellation, open steps are marked INVALID without a response, and the exception is
      // rethrown so cancellation keeps propagating.
      context.finalizeActiveModelStep(StepStatus.INVALID)
      pendingToolSteps.forEach { (id, step) ->
        if (!step.status.isFinalState) {
          step.status = StepStatus.INVALID
        }
        pendingToolSteps.remove(id)
      }
      throw e
    } catch (e: Exception) {
      logger.warn("Error during executing prompt", e)
      // On any other failure, the model step becomes INVALID, and each open tool step gets an
      // error response and DONE before the exception is rethrown.
      context.finalizeActiveModelStep(StepStatus.INVALID)
      pendingToolSteps.forEach { (id, step) ->
        if (!step.status.isFinalState) {
          step.setResponse(Response.error(e.message ?: "Tool execution interrupted by error", ToolExecutionStatus.ERROR_OCCURRED))
          step.status = StepStatus.DONE
        }
        pendingToolSteps.remove(id)
      }
      throw e
    } finally {
      // After either catch, everything is already closed and the map is empty, so this only
      // affects a normal finish, where open steps become DONE.
      context.finalizeActiveModelStep()
      finalizeAllActiveToolSteps()
    }
  }

  protected open suspend fun handleSessionUpdate(update: SessionUpdate, context: TurnStreamingContext) {
    when (update) {
      is SessionUpdate.AgentMessageChunk -> handleContentUpdate(update.content, isThought = false, context = context)
      is SessionUpdate.AgentThoughtChunk -> handleContentUpdate(update.content, isThought = true, context = context)
      is SessionUpdate.ToolCall -> {
        // Closing the model step here keeps text that arrives after a tool call in a separate,
        // later step.
        context.finalizeActiveModelStep()
        // The initial ToolCall is copied field by field into a ToolCallUpdate, so one handler
        // covers both the first announcement and later updates.
        handleToolCallEvent(SessionUpdate.ToolCallUpdate(toolCallId = update.toolCallId, title = update.title, kind = update.kind, status = update.status, content = update.content, locations = update.locations, rawInput = update.rawInput, rawOutput = update.rawOutput, _meta = update._meta), context)
      }
      is SessionUpdate.ToolCallUpdate -> {
        context.finalizeActiveModelStep()
        handleToolCallEvent(update, context)
      }
      is SessionUpdate.PlanUpdate -> {
        logger.info("[ACP Prompt] Received PlanUpdate with ${update.entries.size} entries")
      }
      is SessionUpdate.UserMessageChunk -> {}
      else -> logger.info("[ACP Prompt] Unhandled in-turn update: ${update::class.simpleName}")
    }
  }

  /**
   * Steps are immutable copies: each chunk builds a new step, swaps it into the trajectory and
   * keeps it as active. For example, active text "Hel" plus a non-thought chunk "lo" gives text
   * "Hello" and leaves thought unchanged.
   */
  protected open fun handleContentUpdate(content: ContentBlock, isThought: Boolean, context: TurnStreamingContext) {
    when (content) {
      is ContentBlock.Text -> {
        val active = context.activeModelStep
        if (active != null) {
          val updatedThought = if (isThought) (active.thought ?: "") + content.text else active.thought
          val updatedText = if (!isThought) (active.text ?: "") + content.text else active.text
          val updated = active.copy(thought = updatedThought, text = updatedText)
          context.trajectory.replaceStep(active, updated)
          context.activeModelStep = updated
        } else {
          // With no active step, the chunk starts a RUNNING step, with the chunk in either thought
          // or text; non-text blocks are only logged.
          val newModelStep = ModelResponseStepImpl(
              id = context.trajectory.newStepId(),
              thought = if (isThought) content.text else null,
              text = if (!isThought) content.text else null,
              status = StepStatus.RUNNING,
          )
          context.trajectory.addStep(newModelStep)
          context.activeModelStep = newModelStep
        }
      }
      else -> logger.warn("[ACP Content] Unhandled content block type: ${content::class.simpleName}")
    }
  }

  protected open suspend fun handleToolCallEvent(update: SessionUpdate.ToolCallUpdate, context: TurnStreamingContext) {
    // If the conversation lookup fails, the event is treated as a non-MCP tool call and is still
    // recorded.
    val resolvedConversation = try {
      AcpConversationManager.getInstance(project).getAcpConversation(context.trajectory.id)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.debug("Failed to resolve conversation for tool call event: ${e.message}", e)
      null
    }

    val rawToolName = dialect.rawToolName(update)
    // Tool calls the conversation recognizes as its valid MCP tools create or change no step here.
    if (resolvedConversation?.isValidMcpTool(rawToolName) == true) {
      return
    }

    val id = update.toolCallId.value
    val step = pendingToolSteps[id] ?: run {
      // The title comes from the dialect's raw tool name when it cleans to something non-blank;
      // otherwise it comes from cleanToolName applied to the raw input; otherwise it is
      // "acp_tool".
      val title = rawToolName?.let { AcpSessionHandler.cleanToolName(it) }?.takeIf { it.isNotBlank() }
          ?: AcpSessionHandler.cleanToolName("", update.rawInput).takeIf { it.isNotBlank() }
          ?: "acp_tool"
      val parsedArgs = parseRawArgs(update.rawInput)

      val newStep = MutableToolCallStepImpl(
          toolName = title,
          toolArgs = parsedArgs,
          id = context.trajectory.newStepId(),
          updateCallback = { context.trajectory.notifyStepChanged() },
      ).apply {
        status = if (update.status == ToolCallStatus.PENDING) StepStatus.PENDING else StepStatus.RUNNING
      }
      context.trajectory.addStep(newStep)
      pendingToolSteps[id] = newStep
      newStep
    }

    // COMPLETED and FAILED remove the id from pendingToolSteps, so a later update with the same id
    // creates a new step. The output text falls back to "Completed" or "Failed" when
    // formatToolContent finds nothing.
    when (update.status) {
      ToolCallStatus.PENDING -> {
        step.status = StepStatus.PENDING
      }
      ToolCallStatus.IN_PROGRESS -> {
        step.status = StepStatus.RUNNING
      }
      ToolCallStatus.COMPLETED -> {
        val outputStr = formatToolContent(update.content) ?: "Completed"
        step.setResponse(Response.success(outputStr))
        step.status = StepStatus.DONE
        pendingToolSteps.remove(id)
      }
      ToolCallStatus.FAILED -> {
        val errStr = formatToolContent(update.content) ?: "Failed"
        step.setResponse(Response.error(errStr, ToolExecutionStatus.ERROR_OCCURRED))
        step.status = StepStatus.INVALID
        pendingToolSteps.remove(id)
      }
      else -> logger.warn("Unexpected ToolCallStatus: ${update.status}")
    }
  }

  /**
   * Records a RUNNING step and hands it to the processor; the result is whatever response the step
   * holds afterwards.
   */
  override suspend fun executeMcpToolCall(
      name: String,
      rawArgs: JsonObject,
      context: InvocationContext,
      processor: ToolCallProcessor,
      trajectory: MutableTrajectory,
  ): Response {
    val cleanedToolName = AcpSessionHandler.cleanToolName(name, rawArgs)
    val parsedArgs = parseRawArgs(rawArgs)

    val step = MutableToolCallStepImpl(
        toolName = cleanedToolName,
        toolArgs = parsedArgs,
        id = trajectory.newStepId(),
        updateCallback = { trajectory.notifyStepChanged() },
    )
    step.status = StepStatus.RUNNING
    trajectory.addStep(step)

    try {
      processor.handleToolCall(trajectory, step, context)
      return step.response
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Errors other than cancellation are turned into an error response with INVALID status and
      // returned, not thrown.
      logger.warn("Failed to execute tool $name on step ${step.id}: ${e.message}", e)
      val errorResponse = Response.error(e.message ?: "Failed to execute tool $name", ToolExecutionStatus.ERROR_OCCURRED)
      step.setResponse(errorResponse)
      step.status = StepStatus.INVALID
      return step.response
    }
  }

  override suspend fun requestPermission(
      request: AcpPermissionRequest,
      context: InvocationContext,
      trajectory: MutableTrajectory,
  ): AcpPermissionDecision {
    // With no options to pick from, nothing can be approved or rejected, so the request is
    // cancelled before any lookups.
    if (request.options.isEmpty()) {
      return AcpPermissionDecision.Cancelled
    }

    val resolvedConversation = try {
      AcpConversationManager.getInstance(project).getAcpConversation(trajectory.id)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.debug("Failed to resolve conversation for permission request: ${e.message}", e)
      null
    }

    val isMcpTool = resolvedConversation?.isValidMcpTool(request.toolName) == true
    if (isMcpTool) {
      // Tools the conversation recognizes as its MCP tools are approved without asking, through
      // selectAutoApproveOption; if no option fits, the request is cancelled.
      val approved = selectAutoApproveOption(request.options)
      return if (approved != null) AcpPermissionDecision.Selected(approved.id) else AcpPermissionDecision.Cancelled
    }

    // The evaluator may call the prompt lambda, which passes the original request so that
    // handleUserPermissionPrompt can find the pending step by tool call id.
    val selectedOption = AcpPermissionEvaluator.evaluate(
        request = request,
        project = project,
        dialect = dialect,
        permissionChecker = context.permissionChecker,
        model = context.model,
        userPromptHandler = { abstractRequest, opts ->
          handleUserPermissionPrompt(abstractRequest, opts, context, trajectory, project, request)
        },
    )

    return if (selectedOption != null) {
      AcpPermissionDecision.Selected(selectedOption.id)
    } else {
      AcpPermissionDecision.Cancelled
    }
  }

  protected open suspend fun handleUserPermissionPrompt(
      abstractRequest: AbstractPermissionRequest,
      opts: List<AcpPermissionOption>,
      context: InvocationContext,
      trajectory: MutableTrajectory,
      project: Project,
      request: AcpPermissionRequest,
  ): AcpPermissionOption? {
    val checker = context.permissionChecker
    val checkerContext = PermissionChecker.Context(project, context.permissionChecker)
    // If the checker already approves, the allow option is returned without prompting the user or
    // touching any step.
    if (checker.getDecision(checkerContext, abstractRequest) is PermissionDecision.Approved) {
      return opts.findAllow()
    }

    val step = pendingToolSteps[request.toolCallId] ?: run {
      // A step created here stores string arguments: primitives by content and everything else as
      // JSON text. For example, {"path":"a.kt","n":3,"o":{}} becomes path→a.kt, n→3, o→{}.
      val rawMap = (request.rawInput as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.content ?: it.value.toString() }
      val newStep = MutableToolCallStepImpl(
          toolName = request.toolName ?: "acp_tool",
          toolArgs = rawMap,
          id = trajectory.newStepId(),
          updateCallback = { trajectory.notifyStepChanged() },
      )
      trajectory.addStep(newStep)
      pendingToolSteps[request.toolCallId] = newStep
      newStep
    }
    step.status = StepStatus.WAITING_FOR_USER
    trajectory.notifyStepChanged()

    val userRequest = PermissionUserRequest(abstractRequest.getApprovalOptions(checkerContext, brief = false))

    // A missing reply or a missing approve callback counts as DENIED.
    val decision = context.requestUserInput(step, userRequest)?.approve?.invoke(null) ?: PermissionDecision.DENIED

    if (decision is PermissionDecision.Approved) {
      // An approved step returns to RUNNING and stays in pendingToolSteps, so later tool-call
      // updates for that id complete it.
      step.status = StepStatus.RUNNING
      trajectory.notifyStepChanged()
      // The approval is recorded with the supervisor.
      cacheSupervisorApproval(abstractRequest)
      return opts.findAllow()
    } else if (decision is PermissionDecision.Denied || decision == PermissionDecision.LockedByAdministrator) {
      // A denial or an administrator lock ends the step with a rejection response; only a Denied
      // decision supplies its own rationale text.
      step.status = StepStatus.DONE
      step.setResponse(Response.error(
          (decision as? PermissionDecision.Denied)?.rationale ?: "Permission rejected by user",
          ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      ))
      trajectory.notifyStepChanged()
      return opts.findReject()
    }

    // Any other decision is treated as a cancellation, and the evaluator receives null.
    step.status = StepStatus.DONE
    step.setResponse(Response.error(
        "Permission request cancelled",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
    ))
    trajectory.notifyStepChanged()
    return null
  }

  /**
   * Any failure other than cancellation is swallowed, so the caller still returns the allow
   * option.
   */
  private suspend fun cacheSupervisorApproval(abstractRequest: AbstractPermissionRequest) {
    try {
      val supervisor = AgentSupervisorService.getInstance()
      supervisor.addApproved(abstractRequest)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      // Caching the approval is best-effort; failures are ignored.
    }
  }

  override suspend fun cancelPrompt(session: ClientSession) {
    try {
      // A failed cancel is logged instead of thrown; coroutine cancellation is still rethrown.
      session.cancel()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.warn("Failed to cancel ACP v${protocolVersion} session", e)
    }
  }

  /**
   * Builds the list of prompt [ContentBlock]s from the text, the context payloads and the blobs.
   */
  protected open suspend fun buildContentBlocks(
      text: String,
      blobs: List<Blob>,
      payloads: List<UserQueryStep.UserQueryPayload>,
  ): List<ContentBlock> {
    // The prompt text has the context payloads merged in by UserQueryStep.promptText.
    val finalText = UserQueryStep.promptText(text, payloads)

    val contentBlocks = mutableListOf<ContentBlock>()
    // A text block is always sent when there are no blobs, even if it is empty. With blobs and
    // empty text, only image blocks are sent, and the list ends up empty if every blob fails to
    // read.
    if (finalText.isNotEmpty() || blobs.isEmpty()) {
      contentBlocks.add(ContentBlock.Text(text = finalText))
    }

    for (blob in blobs) {
      val blobData = try {
        // Blob reading runs on the IO dispatcher; a blob that cannot be read is skipped with a
        // warning.
        withContext(Dispatchers.IO) {
          blob.blobBytes()
        }
      } catch (e: Exception) {
        logger.warn("Failed to read blob data from ${blob.path}", e)
        continue
      }
      try {
        val base64Data = Base64.getEncoder().encodeToString(blobData)
        // Every blob is sent as an Image block, Base64-encoded, with the blob's own MIME type.
        contentBlocks.add(ContentBlock.Image(data = base64Data, mimeType = blob.mimeType))
      } catch (e: Exception) {
        logger.warn("Failed to read blob data from ${blob.path}", e)
      }
    }

    return contentBlocks
  }

  /**
   * Returns null when there is no usable text, which lets callers substitute "Completed" or
   * "Failed".
   */
  protected open fun formatToolContent(content: Any?): String? {
    if (content == null) return null
    when (content) {
      is List<*> -> {
        // Each list item becomes its text or its toString, and empty strings are dropped. For
        // example, [Text("a"), Text(""), Text("b")] gives "a\nb". A list with nothing left falls
        // through to the whole list's toString.
        val list = content.mapNotNull { item ->
          when (item) {
            is ToolCallContent.Content -> (item.content as? ContentBlock.Text)?.text ?: item.content.toString()
            is ContentBlock.Text -> item.text
            else -> item?.toString()
          }
        }.filter { it.isNotEmpty() }
        if (list.isNotEmpty()) return list.joinToString("\n")
      }
      is ToolCallContent.Content -> return ((content.content as? ContentBlock.Text)?.text ?: content.content.toString()).ifEmpty { null }
      is ContentBlock.Text -> return content.text.ifEmpty { null }
    }
    val str = content.toString()
    // An empty list renders as "[]" and is treated as no content.
    return if (str.isEmpty() || str == "[]") null else str
  }

  /**
   * Non-string primitives are tried as boolean, Int, Long and then Double, and the raw content is
   * kept if none fits. For example, 3 gives Int, 5000000000 gives Long and 1.5 gives Double.
   * JsonNull is checked first because it is also a JsonPrimitive.
   */
  protected open fun JsonElement.toAny(): Any? {
    return when (this) {
      is JsonNull -> null
      is JsonPrimitive -> if (isString) content else booleanOrNull ?: intOrNull ?: longOrNull ?: doubleOrNull ?: content
      is JsonArray -> map { it.toAny() }
      is JsonObject -> mapValues { (_, v) -> v.toAny() }
    }
  }

  protected open fun parseRawArgs(rawInput: JsonElement?): Map<String, Any?> {
    // A missing or non-object input yields no arguments.
    if (rawInput == null || rawInput !is JsonObject) return emptyMap()

    // Arguments may be nested under one of these keys, either as an object or as a JSON string.
    val argsKey = rawInput["Arguments"] ?: rawInput["arguments"] ?: rawInput["params"] ?: rawInput["parameters"]

    // A nested object is used directly, and a string under the key is parsed as JSON. For example,
    // {"arguments":"{\"x\":1}","tool":"t"} gives {x=1}. Unparsable or non-object content, an
    // array, or no key at all falls back to the whole input.
    val targetObj = when (argsKey) {
      is JsonObject -> argsKey
      is JsonPrimitive -> try {
        Json.parseToJsonElement(argsKey.content) as? JsonObject ?: rawInput
      } catch (e: Throwable) {
        rawInput
      }
      else -> rawInput
    }

    return targetObj.mapValues { (_, value) -> value.toAny() }
  }
}
