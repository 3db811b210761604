// Stand-in for the language model: computes each reply from the request, calling the tools it offers when asked.
package standin

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.FunctionResponseMessage
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.UserChatMessage
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Registered as a model provider in the stand-in descriptor; available while the account stand-in is signed in (tests may set [state]). */
class StandInModelProvider : ModelApiProvider {
  override val id = "standin"
  override val name = "Stand-in model"
  private val session = StudioModelsOnboardingController.getInstance().sessionState
  override val state = MutableStateFlow(stateOf(session.value))

  init {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch { session.drop(1).collect { state.value = stateOf(it) } }
  }

  private fun stateOf(session: GeminiUserSessionState): ModelApiProviderState =
    if (session == GeminiUserSessionState.Complete) ModelApiProviderState.Available else ModelApiProviderState.Unavailable
  override val models: List<ModelApi> = listOf(StandInModel(ModelConfig(id, "standin-1", "Stand-in model")))
}

/**
 * Replies in four ways: with a call of an offered tool not yet called in this turn that the last user text or the
 * instruction names (see [toolCall]), also right after tool results; a supervisor's verdict (SAFE when the operation's
 * paths lie in the project root, else REVIEW); after tool results, text built from them; else text built from the
 * user's text: the first N words when the instruction limits the reply to N words, the text's candidate words one per line when the
 * instruction asks for "one <item> per line", a summary of a unified diff in the text, else a sentence about the text with its
 * fenced code blocks quoted back and the images it came with named. Text streams word by word, `standin.model.delayMs` apart.
 */
class StandInModel(override val config: ModelConfig) : ModelApi {
  override fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse> = flow {
    val messages = modelRequest.messages
    val last = messages.lastOrNull()
    val lastUser = messages.filterIsInstance<UserChatMessage>().lastOrNull()
    val userText = lastUser?.text
    val call = if ((last is UserChatMessage || last is FunctionResponseMessage) && userText != null) toolCall(modelRequest, userText) else null
    if (call != null) {
      emit(ModelResponse(functionCalls = listOf(call), usage = usage(modelRequest, 1)))
      return@flow
    }
    val text =
      if (modelRequest.instruction.orEmpty().contains("'SAFE', 'REVIEW', or 'DENIED'") && last is UserChatMessage) {
        verdict(modelRequest.instruction.orEmpty(), last.text)
      } else if (last is FunctionResponseMessage) {
        messages.takeLastWhile { it is FunctionResponseMessage }.joinToString("\n") {
          it as FunctionResponseMessage
          "The tool `${it.name}` returned: ${it.response}"
        }
      } else {
        val query = userText.orEmpty()
        // An instruction that limits the reply to N words (a summary, a title) gets the query's first N words.
        val limit = Regex("(\\d+) words").findAll(modelRequest.instruction.orEmpty()).map { it.groupValues[1].toInt() }.maxOrNull()
        if (limit != null) query.split(Regex("\\s+")).filter(String::isNotEmpty).take(limit).joinToString(" ")
        else if (ONE_PER_LINE.containsMatchIn(modelRequest.instruction.orEmpty())) candidates(query, modelRequest.instruction.orEmpty())
        else diffSummary(query) ?: (replyTo(query) + images(lastUser))
      }
    val words = text.split(" ")
    val pause = System.getProperty("standin.model.delayMs")?.toLongOrNull() ?: 30L
    words.forEachIndexed { i, word ->
      delay(pause)
      emit(ModelResponse(deltaText = if (i == 0) word else " $word"))
    }
    emit(ModelResponse(usage = usage(modelRequest, words.size)))
  }

  /** The images the user message came with, by type and size: " You gave me 1 image: image/png, 3 bytes." */
  private fun images(message: UserChatMessage?): String =
    message?.attachments.orEmpty().filter { it.mimeType.startsWith("image/") }.takeIf { it.isNotEmpty() }?.let { images ->
      images.joinToString(", ", " You gave me ${images.size} image${if (images.size > 1) "s" else ""}: ", ".") { "${it.mimeType}, ${it.blobBytes().size} bytes" }
    }.orEmpty()

  /** A supervisor's verdict: SAFE when every absolute path of the operation lies under the project root it was given. */
  private fun verdict(instruction: String, operation: String): String {
    val root = Regex("Project root: (\\S+)").find(instruction)?.groupValues?.get(1)?.trimEnd('/')
    val paths = Regex("(?<![\\w.])/[^\\s]+").findAll(operation).map { it.value }.toList()
    val outside = paths.filter { root == null || !it.startsWith("$root/") }
    return if (paths.isNotEmpty() && outside.isEmpty()) "SAFE\nThe operation only touches ${paths.joinToString(", ")}, inside the project."
    else "REVIEW\n" + (outside.firstOrNull()?.let { "$it lies outside the project root." } ?: "The operation names no project file.")
  }

  /** The query's distinct identifier-like words that the instruction does not name, one per line (candidate names, items). */
  private fun candidates(query: String, instruction: String): String {
    val named = Regex("\\w+").findAll(instruction).map { it.value.lowercase() }.toSet()
    return Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(query).map { it.value }.filter { it.lowercase() !in named }.distinct().joinToString("\n")
  }

  /** A query holding a unified diff: a commit-message-like summary of the files it changes and the lines added and removed in each. */
  private fun diffSummary(query: String): String? {
    val files = LinkedHashMap<String, IntArray>()
    var current: IntArray? = null
    for (line in query.lines()) {
      when {
        line.startsWith("+++ ") -> current = files.getOrPut(line.removePrefix("+++ ").removePrefix("b/").substringAfterLast('/')) { IntArray(2) }
        line.startsWith("--- ") || line.startsWith("@@") -> {}
        line.startsWith("+") -> current?.let { it[0]++ }
        line.startsWith("-") -> current?.let { it[1]++ }
      }
    }
    if (files.isEmpty()) return null
    return "Update ${files.keys.joinToString(", ")}\n\n" +
      files.entries.joinToString("\n") { (name, counts) -> "- $name: ${counts[0]} lines added, ${counts[1]} removed" }
  }

  /** A sentence about the query's words; the query's fenced code blocks are quoted back below it. */
  private fun replyTo(query: String): String {
    val blocks = Regex("```[\\s\\S]*?\n```").findAll(query).map { it.value }.toList()
    val prose = blocks.fold(query) { text, block -> text.replace(block, "") }
    val words = Regex("[\\p{L}\\p{N}_./-]+").findAll(prose).map { it.value }.toList()
    val keywords = words.filter { it.length > 3 }.distinct().take(5)
    return "You asked: \"${prose.trim()}\". That is ${words.size} words" +
      (if (keywords.isEmpty()) "." else "; the main ones are ${keywords.joinToString(", ")}.") + blocks.joinToString("") { "\n\n$it" }
  }

  /**
   * The tool to call next: one that the last user text names (chat) or that a line of the built prompt tells the model
   * to call (the review pipeline, sub-agents), not yet called. Lines with a negation, the "Available tools" list and
   * this model's own reports of tool results name no tool to call.
   */
  private fun toolCall(request: ModelRequest, userText: String): FunctionCall? {
    val tools = request.toolDeclarations
    // Calls made since the user last wrote: a tool named again in a later query is called again.
    val turn = request.messages.drop(request.messages.indexOfLast { it is UserChatMessage }.coerceAtLeast(0))
    val called = turn.filterIsInstance<ModelChatMessage>().flatMap { it.functionCalls }.map { it.name }.toSet()
    val lines = (userText.lines() + request.instruction.orEmpty().lines()).filterNot {
      NEGATION.containsMatchIn(it) || it.trimStart().startsWith("- ") || it.startsWith("The tool `")
    }
    val next =
      lines.firstNotNullOfOrNull { line ->
        tools.filter { it.name !in called }
          .mapNotNull { tool -> Regex("\\b${Regex.escape(tool.name)}\\b").find(line)?.let { it.range.first to tool } }
          .minByOrNull { it.first }?.second
      } ?: return null
    return FunctionCall(UUID.randomUUID().toString(), next.name, arguments(next, "$userText\n${request.instruction.orEmpty()}"))
  }

  /**
   * `key=value` or `key: value` pairs of the text for the tool's parameters; integers (and integer lists) also after
   * the words of their name ("CHUNK ID 3" for `chunkId`); required ones not given are taken from the text.
   */
  private fun arguments(tool: ToolFunction, text: String): JsonObject {
    val properties = tool.parameters["properties"]?.jsonObject ?: JsonObject(emptyMap())
    val required = (tool.parameters["required"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
    val args = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
    for ((name, schema) in properties) {
      val type = schema.jsonObject["type"]?.jsonPrimitive?.content
      val words = name.split(Regex("(?<=[a-z])(?=[A-Z])|_")).joinToString("[\\s_-]*") { Regex.escape(it.removeSuffix("s")) }
      val numbers = Regex("(?i)\\b${words}s?\\s*[=:]?\\s*(-?\\d+)").findAll(text).map { JsonPrimitive(it.groupValues[1].toLong()) }.toList()
      val enum = (schema.jsonObject["enum"] as? JsonArray)?.map { it.jsonPrimitive.content }
      val value =
        Regex("\\b${Regex.escape(name)}\\s*[=:]\\s*(\"([^\"]*)\"|'([^']*)'|\\S+)").find(text)?.let {
          val raw = it.groupValues[1]
          typed(type, if (raw.startsWith("\"")) it.groupValues[2] else if (raw.startsWith("'")) it.groupValues[3] else raw)
        }
          ?: when {
            type == "array" && numbers.isNotEmpty() -> JsonArray(numbers.distinct())
            type == "integer" && numbers.isNotEmpty() -> numbers.first()
            enum != null -> JsonPrimitive(enum.firstOrNull { Regex("\\b$it\\b").containsMatchIn(text) } ?: enum.first())
            name in required -> typed(type, guess(name, type, text))
            else -> null
          }
      if (value != null) args[name] = value
    }
    return JsonObject(args)
  }

  private fun guess(name: String, type: String?, text: String): String =
    when {
      type == "integer" || type == "number" -> Regex("\\b\\d+\\b").find(text)?.value ?: "0"
      type == "boolean" -> "false"
      Regex("(?i)path|file").containsMatchIn(name) ->
        Regex("[\\w.-]*/[\\w./-]+|[\\w-]+\\.[a-z]{1,5}\\b").find(text)?.value ?: text.trim().lineSequence().first()
      else -> text.trim().lineSequence().first()
    }

  private fun typed(type: String?, value: String) =
    when (type) {
      "integer" -> JsonPrimitive(value.toLongOrNull() ?: 0)
      "number" -> JsonPrimitive(value.toDoubleOrNull() ?: 0.0)
      "boolean" -> JsonPrimitive(value.toBoolean())
      "array", "object" ->
        runCatching { Json.parseToJsonElement(value) }.getOrNull()?.takeIf { type != "array" || it is JsonArray }
          ?: if (type == "array") JsonArray(value.split(',').map { JsonPrimitive(it.trim()) }) else JsonPrimitive(value)
      else -> JsonPrimitive(value)
    }

  private companion object {
    val NEGATION = Regex("(?i)\\bnot\\b|\\bnever\\b|n't\\b")
    val ONE_PER_LINE = Regex("(?i)\\bone \\w+ per line\\b")
  }

  private fun usage(request: ModelRequest, replyWords: Int): ModelUsageStats {
    val prompt = (request.instruction.orEmpty().length + request.messages.sumOf(::size)).toLong() / 4
    return ModelUsageStats(prompt, replyWords.toLong(), 0, prompt + replyWords, 0)
  }

  private fun size(message: ChatMessage): Int =
    when (message) {
      is UserChatMessage -> message.text.length
      is ModelChatMessage -> message.text.orEmpty().length
      is FunctionResponseMessage -> message.response.length
    }
}
