package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

@Serializable
enum class StepStatus {
  PENDING,
  RUNNING,
  WAITING_FOR_USER,
  DONE,
  INVALID,
  INTERRUPTED;

  val isFinalState: Boolean
    get() = this == DONE || this == INVALID || this == INTERRUPTED
}

@Serializable
enum class Severity {
  INFO,
  WARNING,
  ERROR,
}

@Serializable
enum class UserLogType {
  GENERAL,
  QUERY_CANCELLED,
  AUTHENTICATION_PENDING,
}

/** One entry of a trajectory. */
interface Step {
  val id: String
  val status: StepStatus
}

/** A step that is written to the conversation's storage. */
interface PersistableStep : Step {
  companion object {
    fun serializer(): KSerializer<PersistableStep> = PolymorphicSerializer(PersistableStep::class)

    /** The step classes that persistence reads and writes, by their serial names. */
    val module = SerializersModule {
      polymorphic(PersistableStep::class) {
        subclass(UserQueryStepImpl::class)
        subclass(UserLogStepImpl::class)
        subclass(ModelResponseStepImpl::class)
        subclass(ImmutableToolCallStep::class)
        subclass(IdeContextStepImpl::class)
        subclass(AgentsMdContextStepImpl::class)
        subclass(ModuleContextStepImpl::class)
        subclass(CompressedContextStepImpl::class)
      }
    }
  }
}

/** A step that may be left out of what is persisted. */
interface SelectablePersistenceStep : PersistableStep {
  val includedInPersistence: Boolean
}

/** A step that carries context for the model, not shown as a message. */
interface ContextStep : PersistableStep {
  val text: String
}

interface UserQueryStep : PersistableStep {
  val text: String
  val blobs: List<Blob>
  val payloads: List<UserQueryPayload>

  /** Extra items sent with a query: file references and the like. */
  @Serializable
  sealed interface UserQueryPayload {
    val promptString: String

    @Serializable
    @SerialName("Reference")
    data class Reference(
      val path: String,
      val category: ReferenceCategory = ReferenceCategory.FILES,
      val detailedName: String = "",
    ) : UserQueryPayload {
      override val promptString: String
        get() = path
    }

    /** Comments the user wrote on a Markdown artifact (a plan), sent back with the query. */
    @Serializable
    @SerialName("MarkdownArtifactComments")
    data class MarkdownArtifactComments(val comments: List<String>) : UserQueryPayload {
      override val promptString: String
        get() = comments.joinToString("\n")
    }

    enum class ReferenceCategory {
      FILES,
    }
  }

  companion object {
    /** The text a model or an agent is sent for a query: its text, then "Context:" and each payload's prompt string. */
    fun promptText(text: String, payloads: List<UserQueryPayload>): String =
      // For example, text "Fix" with payloads "A" and "B" gives "Fix\n\nContext:\nA\n\nB". Blank
      // text sends only the payloads.
      if (payloads.isNotEmpty()) {
        val payloadStr = payloads.joinToString("\n\n") { it.promptString }
        if (text.isNotBlank()) {
          "$text\n\nContext:\n$payloadStr"
        } else payloadStr
      } else text
  }
}

@Serializable
@SerialName("UserQueryStep")
data class UserQueryStepImpl(
  override val id: String,
  override val text: String,
  override val blobs: List<Blob> = emptyList(),
  override val payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  override val status: StepStatus = StepStatus.DONE,
) : UserQueryStep

interface UserLogStep : PersistableStep {
  val message: String
  val severity: Severity
  val userLogType: UserLogType
}

@Serializable
@SerialName("UserLogStep")
data class UserLogStepImpl(
  override val id: String,
  override val message: String,
  override val severity: Severity = Severity.INFO,
  override val userLogType: UserLogType = UserLogType.GENERAL,
  override val status: StepStatus = StepStatus.DONE,
) : UserLogStep

interface ModelResponseStep : PersistableStep {
  val text: String?
  val thought: String?
  val modelUsage: ModelUsageStats?
}

@Serializable
@SerialName("ModelResponseStep")
data class ModelResponseStepImpl(
  override val id: String,
  override val thought: String? = null,
  override val text: String? = null,
  override val status: StepStatus = StepStatus.DONE,
  override val modelUsage: ModelUsageStats? = null,
) : ModelResponseStep

interface ToolCallStep : Step {
  val toolName: String
  val args: Map<String, Any?>
  val response: Response
  val payload: ToolCallPayload<*>?
}

interface MutableToolCallStep : ToolCallStep {
  fun updatePayload(payload: ToolCallPayload<*>)

  fun setResponse(response: Response)
}

/** A tool call as it runs; [updateCallback] tells the trajectory that it changed. */
class MutableToolCallStepImpl(
  override val toolName: String,
  toolArgs: Map<String, Any?>? = null,
  override val id: String,
  private val updateCallback: () -> Unit = {},
) : MutableToolCallStep, PersistableStep {
  override val args: Map<String, Any?> = toolArgs.orEmpty()

  override var status: StepStatus = StepStatus.PENDING
    set(value) {
      field = value
      updateCallback()
    }

  override var payload: ToolCallPayload<*>? = null
    private set

  private var currentResponse = Response()

  override val response: Response
    get() = currentResponse

  override fun updatePayload(payload: ToolCallPayload<*>) {
    this.payload = payload
    updateCallback()
  }

  override fun setResponse(response: Response) {
    currentResponse = response
    updateCallback()
  }
}

/** A finished or persisted tool call, its payload kept as JSON of the tool's payload serializer. */
@Serializable
@SerialName("ToolCallStep")
data class ImmutableToolCallStep(
  override val id: String,
  override val toolName: String,
  val argsJson: Map<String, JsonElement> = emptyMap(),
  override val response: Response = Response(),
  override val status: StepStatus = StepStatus.DONE,
  val isFinal: Boolean = false,
  val serializedPayload: JsonElement? = null,
  @Transient override val payload: ToolCallPayload<*>? = null,
) : ToolCallStep, PersistableStep {
  override val args: Map<String, Any?>
    get() = argsJson
}

@Serializable
@SerialName("IdeContextStep")
data class IdeContextStepImpl(
  override val id: String,
  override val text: String,
  val lastHistoryId: Long = -1,
  val lastTransientIndex: Long = 0,
  val activeFilePaths: List<String> = emptyList(),
  override val status: StepStatus = StepStatus.DONE,
) : ContextStep

@Serializable
@SerialName("AgentsMdContextStep")
data class AgentsMdContextStepImpl(
  override val id: String,
  override val text: String,
  val agentsMdReferencedFiles: Set<String> = emptySet(),
  override val status: StepStatus = StepStatus.DONE,
) : ContextStep

@Serializable
@SerialName("ModuleContextStep")
data class ModuleContextStepImpl(
  override val id: String,
  override val text: String,
  val modules: Set<String> = emptySet(),
  override val status: StepStatus = StepStatus.DONE,
) : ContextStep

/** The conversation before it, summarised when its context was compressed: the model is sent this instead. */
@Serializable
@SerialName("CompressedContextStep")
data class CompressedContextStepImpl(
  override val id: String,
  override val text: String,
  override val status: StepStatus = StepStatus.DONE,
) : ContextStep
