package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/** Describes a tool to the model. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
  val parameterDocs: String = "",
  val templateInstructionDoc: String = "",
)

/** Describes what a tool returns. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolResult(val description: String)

/** Describes one argument of a tool. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolArgument(val description: String, val optional: Boolean = false)

/** What a tool's handler can reach. */
class ToolContext(val project: Project, val invocationContext: InvocationContext) {
  val permissionChecker: PermissionChecker
    get() = invocationContext.permissionChecker

  val scope: CoroutineScope
    get() = invocationContext.scope

  val documentTracker: AgentDocumentTracker
    get() = invocationContext.documentTracker

  val fileInteractionReporter: FileInteractionHandlerImpl
    get() = invocationContext.fileInteractionHandler

  val sessionStorage by lazy { SessionStorage(project, invocationContext.conversationId) }

  val outputLimits = OutputLimits()

  val executionData: ToolExecutionDataHolder = MutableToolExecutionDataHolder()

  suspend fun isPermissionApproved(step: MutableToolCallStep, request: AbstractPermissionRequest): Boolean =
    invocationContext.isPermissionApproved(step, request)
}

fun interface ToolHandler {
  suspend fun run(step: MutableToolCallStep, trajectory: Trajectory)
}

/** What a tool call shows and keeps: its arguments and a summary for the timeline. */
interface ToolCallPayload<Args> {
  val args: Args
  val summary: String
}

/** A tool the model can call, with its arguments of type [Args] decoded from the call. */
interface Tool<Args : Any> {
  val name: String
  val serializationId: String
  val payloadSerializer: KSerializer<out ToolCallPayload<Args>>

  fun createHandler(context: ToolContext, args: Args): ToolHandler

  /** What the model is told about the tool: by default the class's [ToolDescription]. */
  val toolDescription: ToolDescription?
    get() = javaClass.getAnnotation(ToolDescription::class.java)

  /** The serializer of [Args], found from the type argument this class gives to [Tool]. */
  @Suppress("UNCHECKED_CAST")
  val argsSerializer: KSerializer<Args>
    get() {
      val type =
        generateSequence<Class<*>>(javaClass) { it.superclass }
          .flatMap { it.genericInterfaces.asSequence() }
          .filterIsInstance<ParameterizedType>()
          .first { it.rawType == Tool::class.java }
      return serializer(type.actualTypeArguments[0]) as KSerializer<Args>
    }
}

/** The tools a plug-in part contributes, by tool set. */
interface ToolsProvider {
  fun getToolSets(project: Project): Map<ToolSetId, Tool<*>>

  /** Every tool of each set, for sets of several tools (the review tools); by default the one tool of [getToolSets]. */
  fun getToolSetTools(project: Project): Map<ToolSetId, List<Tool<*>>> = getToolSets(project).mapValues { listOf(it.value) }

  companion object {
    val EP_NAME = ExtensionPointName<ToolsProvider>("com.google.studiobot.toolsProvider")
  }
}

fun getAllToolSets(providers: List<ToolsProvider>, project: Project): List<Tool<*>> =
  providers.flatMap { it.getToolSetTools(project).values.flatten() }.distinctBy { it.name }

fun getToolSet(providers: List<ToolsProvider>, project: Project, id: ToolSetId): Tool<*>? =
  providers.firstNotNullOfOrNull { it.getToolSets(project)[id] }

fun getToolSetTools(providers: List<ToolsProvider>, project: Project, id: ToolSetId): List<Tool<*>> =
  providers.firstNotNullOfOrNull { it.getToolSetTools(project)[id] }.orEmpty()
