/*
 * Converts a review session's persisted state to and from kotlinx JSON trees, with one private
 * serializer object per model type. Each object's toJson writes a JsonObject; its fromJson reads
 * one back and returns null instead of throwing when a required field is missing or has the wrong
 * shape. The serializers nest, so PersistedData calls the FileChange, ChangeReviewData and
 * CommentThread serializers, and those call the serializers for diffs, themes, suggestions,
 * anchors and comments. A parent reads its child lists with mapNotNull, so one bad entry is
 * dropped rather than failing the whole session. The companion object is the only public entry
 * point.
 */
package com.google.tools.aiplugin.editor.changereview.session

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.DiffLine
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.LineType
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAction
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAuthor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThreadStatus
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DiffSide
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ReviewComment
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.SuggestionElement
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.Theme
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.ThemeSnippetCodeElement
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.ThemeSnippetElement
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.ThemeSnippetTextElement
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Paths
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Mapping of reviewable item IDs to their fix status. */
typealias FixStates = Map<String, FixState>

/**
 * Data class containing all the session data that needs to be persisted.
 *
 * @property fileChanges List of file changes included in this session
 * @property changeReviewData Data produced by agents, such as themes, summary, analysis
 * @property generationProgress Current progress of the review generation process
 * @property inProgressThemes Set of theme IDs that are currently being generated.
 * @property sessionId Unique identifier for the review session
 * @property entryPoint UI surface from which the review was launched
 * @property sourceConversationId ID of the conversation from which sources were obtained, if known
 */
@StabilityInferred(parameters = 0)
data class PersistedData(
  val fileChanges: List<FileChange>,
  val changeReviewData: ChangeReviewData? = null,
  val suggestionFixStates: FixStates = emptyMap(),
  val generationProgress: ReviewGenerationProgress = ReviewGenerationProgress.NOT_STARTED,
  val inProgressThemes: Set<String> = emptySet(),
  val reviewedItemIds: Set<String> = emptySet(),
  val editedFixPrompts: Map<String, String> = emptyMap(),
  val commentThreads: List<CommentThread> = emptyList(),
  val sessionId: String? = null,
  val entryPoint: ChangeReviewEvent.EntryPoint? = null,
  val sourceConversationId: String? = null,
  val modelId: ModelId? = null,
  val fixConversationId: String? = null,
) {

  // Shared base for the per-type serializers, holding lenient read helpers that all return null
  // when the element's kind or content does not fit, so each fromJson can chain them with ?:
  // return null or a default.
  private sealed class JsonSerializer<T> {
    abstract fun toJson(data: T): JsonElement

    /**
     * Returns null, not an exception, for input it cannot read; parents rely on this to drop
     * single entries through mapNotNull.
     */
    abstract fun fromJson(json: JsonElement): T?

    protected fun getStringOrNull(element: JsonElement): String? =
      (element as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Does not check isString, so both 5 and "5" read as 5; a value such as 3000000000 overflows
     * Int and gives null.
     */
    protected fun getIntOrNull(element: JsonElement): Int? = (element as? JsonPrimitive)?.content?.toIntOrNull()

    /**
     * The strict parse accepts only the exact contents "true" and "false"; "TRUE", "1" or "yes"
     * give null.
     */
    protected fun getBooleanOrNull(element: JsonElement): Boolean? =
      (element as? JsonPrimitive)?.content?.toBooleanStrictOrNull()

    protected fun getJsonArrayOrNull(element: JsonElement): JsonArray? = element as? JsonArray

    protected fun getJsonObjectOrNull(element: JsonElement): JsonObject? = element as? JsonObject

    /**
     * Matches the stored text against the enum constant names exactly and case-sensitively, so a
     * renamed or differently cased constant reads back as null and the caller's default applies.
     */
    protected inline fun <reified E : Enum<E>> toEnumOrNull(element: JsonElement): E? =
      getStringOrNull(element)?.let { name -> enumValues<E>().find { it.name == name } }
  }

  // region PersistedData serialization

  private object PersistedDataSerializer : JsonSerializer<PersistedData>() {
    /**
     * Optional scalar fields are written only when non-null, while collections are always written,
     * even when empty; fromJson treats a missing key and a null value the same way.
     */
    override fun toJson(data: PersistedData): JsonElement = buildJsonObject {
      put("fileChanges", buildJsonArray { data.fileChanges.forEach { add(FileChangeSerializer.toJson(it)) } })
      data.changeReviewData?.let { put("changeReviewData", ChangeReviewDataSerializer.toJson(it)) }
      put("suggestionFixStates", buildJsonObject {
        // Fix states are stored by enum name, keyed by reviewable item ID; fromJson maps the names
        // back, including some names that are not written here.
        data.suggestionFixStates.forEach { (key, value) -> put(key, value.name) }
      })
      put("generationProgress", data.generationProgress.name)
      put("inProgressThemes", buildJsonArray { data.inProgressThemes.forEach { add(it) } })
      put("reviewedItemIds", buildJsonArray { data.reviewedItemIds.forEach { add(it) } })
      put("editedFixPrompts", buildJsonObject {
        data.editedFixPrompts.forEach { (key, value) -> put(key, value) }
      })
      put("commentThreads", buildJsonArray { data.commentThreads.forEach { add(CommentThreadSerializer.toJson(it)) } })
      data.sessionId?.let { put("sessionId", it) }
      data.entryPoint?.let { put("entryPoint", it.name) }
      data.sourceConversationId?.let { put("sourceConversationId", it) }
      // The model ID is stored as its toString text and read back through ModelId.parseOrNull, so
      // a value the parser rejects leaves modelId null after a round trip.
      data.modelId?.let { put("modelId", it.toString()) }
      data.fixConversationId?.let { put("fixConversationId", it) }
    }

    /**
     * Only a non-object root makes this return null; every field has a fallback, so an object
     * missing every key still yields a PersistedData with an empty fileChanges list and all
     * defaults.
     */
    override fun fromJson(json: JsonElement): PersistedData? {
      val obj = json as? JsonObject ?: return null
      return PersistedData(
        fileChanges = obj["fileChanges"]?.let { getJsonArrayOrNull(it) }?.mapNotNull { FileChangeSerializer.fromJson(it) }
          ?: emptyList(),
        changeReviewData = obj["changeReviewData"]?.let { ChangeReviewDataSerializer.fromJson(it) },
        suggestionFixStates = obj["suggestionFixStates"]?.let { getJsonObjectOrNull(it) }
          ?.mapValues { (_, value) ->
            val name = getStringOrNull(value)
            // The names QUEUED, IN_PROGRESS and COMPLETED are all read as SENT_TO_AGENT; any other
            // name that is not a FixState constant, or a non-string value, becomes
            // FixState.DEFAULT instead of dropping the entry.
            when (name) {
              "QUEUED", "IN_PROGRESS", "COMPLETED" -> FixState.SENT_TO_AGENT
              else -> FixState.entries.find { it.name == name } ?: FixState.DEFAULT
            }
          } ?: emptyMap(),
        generationProgress = obj["generationProgress"]?.let { getStringOrNull(it) }?.let { ReviewGenerationProgress.fromString(it) }
          ?: ReviewGenerationProgress.NOT_STARTED,
        inProgressThemes = obj["inProgressThemes"]?.let { getJsonArrayOrNull(it) }?.mapNotNull { getStringOrNull(it) }
          ?.toSet() ?: emptySet(),
        reviewedItemIds = obj["reviewedItemIds"]?.let { getJsonArrayOrNull(it) }?.mapNotNull { getStringOrNull(it) }
          ?.toSet() ?: emptySet(),
        editedFixPrompts = buildMap {
          // Empty prompt strings are skipped on read, although toJson writes them, so an edited
          // prompt of "" is gone after a round trip.
          obj["editedFixPrompts"]?.let { getJsonObjectOrNull(it) }?.forEach { (key, value) ->
            getStringOrNull(value)?.takeIf { it.isNotEmpty() }?.let { put(key, it) }
          }
        },
        commentThreads = obj["commentThreads"]?.let { getJsonArrayOrNull(it) }?.mapNotNull { CommentThreadSerializer.fromJson(it) }
          ?: emptyList(),
        sessionId = obj["sessionId"]?.let { getStringOrNull(it) },
        entryPoint = obj["entryPoint"]?.let { toEnumOrNull<ChangeReviewEvent.EntryPoint>(it) },
        sourceConversationId = obj["sourceConversationId"]?.let { getStringOrNull(it) },
        modelId = obj["modelId"]?.let { getStringOrNull(it) }?.let { ModelId.parseOrNull(it) },
        fixConversationId = obj["fixConversationId"]?.let { getStringOrNull(it) },
      )
    }
  }

  // endregion PersistedData serialization

  // region FileChange serialization

  private object FileChangeSerializer : JsonSerializer<FileChange>() {
    /**
     * The VirtualFile cannot be stored in JSON, so only a flag records whether one was present,
     * and fromJson looks it up again by path.
     */
    override fun toJson(data: FileChange): JsonElement = buildJsonObject {
      put("trajectoryId", data.trajectoryId)
      put("pathString", data.path.toString())
      // This flag is the only trace of the VirtualFile; the path string written above is what the
      // lookup on read uses.
      put("hasVirtualFile", data.virtualFile != null)
      put("diffInfo", DiffInfoSerializer.toJson(data.diffInfo))
      put("isNewFile", data.isNewFile)
      put("isDeletion", data.isDeletion)
    }

    override fun fromJson(json: JsonElement): FileChange? {
      val obj = json as? JsonObject ?: return null
      // The path string is needed both to build the Path and to look up the VirtualFile, so a
      // missing or non-string value drops the whole change.
      val pathString = obj["pathString"]?.let { getStringOrNull(it) } ?: return null
      // Paths.get throws for a string that is not a valid path on this platform; runCatching turns
      // that into a dropped entry rather than a failed load.
      val path = runCatching { Paths.get(pathString) }.getOrNull() ?: return null
      // The file is looked up only when it had one at save time; findFileByPath returns null if
      // the file no longer exists, so a change to a deleted file still loads, without a
      // VirtualFile.
      val virtualFile = if (obj["hasVirtualFile"]?.let { getBooleanOrNull(it) } == true) {
        LocalFileSystem.getInstance().findFileByPath(pathString)
      } else null
      // Each ?: return null inside the argument list leaves fromJson itself, so a missing
      // trajectoryId, diffInfo or either boolean drops the change.
      return FileChange(
        trajectoryId = obj["trajectoryId"]?.let { getStringOrNull(it) } ?: return null,
        path = path,
        virtualFile = virtualFile,
        diffInfo = obj["diffInfo"]?.let { DiffInfoSerializer.fromJson(it) } ?: return null,
        isNewFile = obj["isNewFile"]?.let { getBooleanOrNull(it) } ?: return null,
        isDeletion = obj["isDeletion"]?.let { getBooleanOrNull(it) } ?: return null,
      )
    }
  }

  // endregion FileChange serialization

  // region DiffInfo serialization

  private object DiffInfoSerializer : JsonSerializer<DiffInfo>() {
    /**
     * Every DiffInfo field is nullable and is written only when set, so an all-null DiffInfo
     * becomes an empty object.
     */
    override fun toJson(data: DiffInfo): JsonElement = buildJsonObject {
      data.diffString?.let { put("diffString", it) }
      data.plus?.let { put("plus", it) }
      data.minus?.let { put("minus", it) }
      data.before?.let { put("before", it) }
      data.after?.let { put("after", it) }
    }

    /**
     * No field is required here; a present but mistyped field, such as a text value for plus,
     * reads as null instead of rejecting the DiffInfo.
     */
    override fun fromJson(json: JsonElement): DiffInfo? {
      val obj = json as? JsonObject ?: return null
      return DiffInfo(
        diffString = obj["diffString"]?.let { getStringOrNull(it) },
        plus = obj["plus"]?.let { getIntOrNull(it) },
        minus = obj["minus"]?.let { getIntOrNull(it) },
        before = obj["before"]?.let { getStringOrNull(it) },
        after = obj["after"]?.let { getStringOrNull(it) },
      )
    }
  }

  // Serializes one hunk of a diff, with its start and length on each side and its lines in order;
  // code snippets in themes use it.
  private object DiffChunkSerializer : JsonSerializer<DiffChunk>() {
    override fun toJson(data: DiffChunk): JsonElement = buildJsonObject {
      put("oldStart", data.oldStart)
      put("oldLength", data.oldLength)
      put("newStart", data.newStart)
      put("newLength", data.newLength)
      put("lines", buildJsonArray { data.lines.forEach { add(DiffLineSerializer.toJson(it)) } })
    }

    /**
     * All four counts and the lines array are required, but single unreadable lines inside the
     * array are dropped, so the line count can end up below oldLength or newLength.
     */
    override fun fromJson(json: JsonElement): DiffChunk? {
      val obj = json as? JsonObject ?: return null
      return DiffChunk(
        oldStart = obj["oldStart"]?.let { getIntOrNull(it) } ?: return null,
        oldLength = obj["oldLength"]?.let { getIntOrNull(it) } ?: return null,
        newStart = obj["newStart"]?.let { getIntOrNull(it) } ?: return null,
        newLength = obj["newLength"]?.let { getIntOrNull(it) } ?: return null,
        lines =
          obj["lines"]?.let { getJsonArrayOrNull(it) }?.mapNotNull { DiffLineSerializer.fromJson(it) } ?: return null,
      )
    }
  }

  private object DiffLineSerializer : JsonSerializer<DiffLine>() {
    /**
     * The line type is stored by enum name and read back with toEnumOrNull, so an unknown name
     * drops the line.
     */
    override fun toJson(data: DiffLine): JsonElement = buildJsonObject {
      put("type", data.type.name)
      put("text", data.text)
    }

    override fun fromJson(json: JsonElement): DiffLine? {
      val obj = json as? JsonObject ?: return null
      return DiffLine(
        type = obj["type"]?.let { toEnumOrNull<LineType>(it) } ?: return null,
        text = obj["text"]?.let { getStringOrNull(it) } ?: return null,
      )
    }
  }

  // endregion DiffInfo serialization

  // region ChangeReviewData serialization

  private object ChangeReviewDataSerializer : JsonSerializer<ChangeReviewData>() {
    /**
     * summary and analysis are optional, while themes and mode are always written; fromJson
     * rejects an object that has no themes array.
     */
    override fun toJson(data: ChangeReviewData): JsonElement = buildJsonObject {
      data.summary?.let { summary ->
        put(
          "summary",
          buildJsonObject {
            put("description", summary.description)
            put("suggestions", buildJsonArray { summary.suggestions.forEach { add(SuggestionSerializer.toJson(it)) } })
          },
        )
      }
      put("themes", buildJsonArray { data.themes.forEach { add(ThemeSerializer.toJson(it)) } })
      put("mode", data.mode.name)
      data.modelDisplayName?.let { put("modelDisplayName", it) }
      data.analysis?.let { put("analysis", it) }
    }

    /**
     * Missing fields get defaults; only a non-object root or a missing themes array makes this
     * return null.
     */
    override fun fromJson(json: JsonElement): ChangeReviewData? {
      val obj = json as? JsonObject ?: return null

      // Summary can be decoded as simple string or object with description and suggestions
      val summaryObj = obj["summary"]
      val summary =
        when {
          // A plain string summary is accepted as the description alone, with no suggestions,
          // alongside the object form that toJson writes.
          summaryObj is JsonPrimitive && summaryObj.isString ->
            ChangeReviewData.Summary(summaryObj.content)
          // In the object form a missing description becomes an empty string and a missing
          // suggestions array an empty list, so any summary object produces a Summary.
          summaryObj is JsonObject ->
            ChangeReviewData.Summary(
              summaryObj["description"]?.let { getStringOrNull(it) } ?: "",
              summaryObj["suggestions"]
                ?.let { getJsonArrayOrNull(it) }
                ?.mapNotNull { SuggestionSerializer.fromJson(it) } ?: emptyList(),
            )
          else -> null
        }

      // mode - default to GUIDED_WALKTHROUGH if missing or invalid
      val mode = obj["mode"]?.let { toEnumOrNull<ChangeReviewAgentMode>(it) }
        ?: ChangeReviewAgentMode.GUIDED_WALKTHROUGH

      // themes - required field
      val themes = obj["themes"]?.let { getJsonArrayOrNull(it) } ?: return null
      // Themes that fail to parse are dropped one by one, so a list of three where one lacks an id
      // loads as two themes.
      val themeList =
        themes.mapNotNull { ThemeSerializer.fromJson(it) }
      return ChangeReviewData(
        analysis = obj["analysis"]?.let { getStringOrNull(it) },
        summary = summary,
        themes = themeList,
        mode = mode,
        modelDisplayName = obj["modelDisplayName"]?.let { getStringOrNull(it) },
      )
    }
  }

  // Serializes a theme with its snippet elements in order and its importance by enum name.
  private object ThemeSerializer : JsonSerializer<Theme>() {
    override fun toJson(data: Theme): JsonElement = buildJsonObject {
      put("id", data.id)
      put("title", data.title)
      put(
        "snippetElements",
        buildJsonArray { data.snippetElements.forEach { add(ThemeSnippetElementSerializer.toJson(it)) } },
      )
      put("importance", data.importance.name)
    }

    /**
     * importance falls back to MODERATE if missing or unknown, while id, title and the
     * snippetElements array are required.
     */
    override fun fromJson(json: JsonElement): Theme? {
      val obj = json as? JsonObject ?: return null
      return Theme(
          importance = obj["importance"]?.let { toEnumOrNull<Importance>(it) } ?: Importance.MODERATE,
          id = obj["id"]?.let { getStringOrNull(it) } ?: return null,
          title = obj["title"]?.let { getStringOrNull(it) } ?: return null,
          snippetElements =
            obj["snippetElements"]?.let { getJsonArrayOrNull(it) }?.mapNotNull { ThemeSnippetElementSerializer.fromJson(it) }
              ?: return null,
        )
    }
  }

  // Text and code snippets share one JSON shape, told apart by the "type" discriminator written
  // first; both forms carry the id.
  private object ThemeSnippetElementSerializer : JsonSerializer<ThemeSnippetElement>() {
    override fun toJson(data: ThemeSnippetElement): JsonElement =
      when (data) {
        is ThemeSnippetTextElement ->
          buildJsonObject {
            put("type", "text")
            put("id", data.id)
            put("text", data.text)
          }
        is ThemeSnippetCodeElement ->
          buildJsonObject {
            put("type", "code")
            put("id", data.id)
            // The code snippet's chunk is nested with the DiffChunk serializer, and its path is
            // kept as a plain string, not a Path.
            put("chunk", DiffChunkSerializer.toJson(data.chunk))
            put("path", data.path)
            put("importance", data.importance.name)
          }
      }

    /**
     * type and id are required for both forms; the fields needed by each form are checked
     * afterwards, inside its own branch.
     */
    override fun fromJson(json: JsonElement): ThemeSnippetElement? {
      val obj = json as? JsonObject ?: return null
      val type = obj["type"]?.let { getStringOrNull(it) } ?: return null
      val id = obj["id"]?.let { getStringOrNull(it) } ?: return null
      // A type other than "text" or "code" returns null, so the element is dropped by the theme's
      // mapNotNull.
      return when (type) {
        "text" -> ThemeSnippetTextElement(
          id = id,
          text = obj["text"]?.let { getStringOrNull(it) } ?: return null,
        )
        "code" ->
          ThemeSnippetCodeElement(
            id = id,
            chunk =  obj["chunk"]?.let { DiffChunkSerializer.fromJson(it) } ?: return null,
            path = obj["path"]?.let { getStringOrNull(it) } ?: return null,
            importance = obj["importance"]?.let { toEnumOrNull<Importance>(it) } ?: Importance.MODERATE,
          )
        else -> null
      }
    }
  }

  // Serializes one suggestion; all four strings are written as they are, and importance is written
  // by enum name.
  private object SuggestionSerializer : JsonSerializer<SuggestionElement>() {
    override fun toJson(data: SuggestionElement): JsonElement = buildJsonObject {
      put("id", data.id)
      put("summary", data.summary)
      put("fixPrompt", data.fixPrompt)
      put("description", data.description)
      put("importance", data.importance.name)
    }

    /**
     * id, summary, fixPrompt and description must all be strings, and only importance has a
     * default, MODERATE.
     */
    override fun fromJson(json: JsonElement): SuggestionElement? {
      val obj = json as? JsonObject ?: return null
      return SuggestionElement(
        importance = obj["importance"]?.let { toEnumOrNull<Importance>(it) } ?: Importance.MODERATE,
        id = obj["id"]?.let { getStringOrNull(it) } ?: return null,
        summary = obj["summary"]?.let { getStringOrNull(it) } ?: return null,
        fixPrompt = obj["fixPrompt"]?.let { getStringOrNull(it) } ?: return null,
        description = obj["description"]?.let { getStringOrNull(it) } ?: return null,
      )
    }
  }

  // endregion ChangeReviewData serialization

  // region Collaborative Review serialization

  private object CommentThreadSerializer : JsonSerializer<CommentThread>() {
    /**
     * Serializes a comment thread with its anchors and comments nested in order, its status by
     * enum name and createdAt as a JSON number.
     */
    override fun toJson(data: CommentThread): JsonElement = buildJsonObject {
      put("id", data.id)
      put("targetId", data.targetId)
      put("anchors", buildJsonArray { data.anchors.forEach { add(CommentAnchorSerializer.toJson(it)) } })
      put("comments", buildJsonArray { data.comments.forEach { add(ReviewCommentSerializer.toJson(it)) } })
      put("status", data.status.name)
      put("createdAt", data.createdAt)
    }

    /**
     * targetId, id and createdAt are required; anchors, comments and status all have fallbacks, so
     * a thread with no comments still loads.
     */
    override fun fromJson(json: JsonElement): CommentThread? {
      val obj = json as? JsonObject ?: return null
      return CommentThread(
        targetId = obj["targetId"]?.let { getStringOrNull(it) } ?: return null,
        id = obj["id"]?.let { getStringOrNull(it) } ?: return null,
        anchors = obj["anchors"]?.let { getJsonArrayOrNull(it) }?.mapNotNull { CommentAnchorSerializer.fromJson(it) }
          ?: obj["selectedTextSnippet"]?.let { getStringOrNull(it) }?.let {
            listOf(CommentAnchor(CommentAnchor.TargetType.OVERVIEW_BLOCK, quotedSnippet = it))
          }
          ?: emptyList(),
        comments = obj["comments"]?.let { getJsonArrayOrNull(it) }?.mapNotNull { ReviewCommentSerializer.fromJson(it) }
          ?: emptyList(),
        status = obj["status"]?.let { toEnumOrNull<CommentThreadStatus>(it) } ?: CommentThreadStatus.OPEN,
        createdAt = (obj["createdAt"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return null,
      )
    }
  }

  private object CommentAnchorSerializer : JsonSerializer<CommentAnchor>() {
    /**
     * Each optional part is written only when set, and the nullable ranges are flattened into
     * pairs of keys.
     */
    override fun toJson(data: CommentAnchor): JsonElement = buildJsonObject {
      put("targetType", data.targetType.name)
      data.filePath?.let { put("filePath", it) }
      data.diffSide?.let { put("diffSide", it.name) }
      // The range is stored by its first and last values, so the inclusive range 3..7 is written
      // as startLine 3 and endLine 7.
      data.lineRange?.let { put("startLine", it.first); put("endLine", it.last) }
      data.charRange?.let { put("startChar", it.first); put("endChar", it.last) }
      data.quotedSnippet?.let { put("quotedSnippet", it) }
    }

    /**
     * Both ends of a range must be present and integers for it to be rebuilt; with only one end
     * the whole range is null.
     */
    override fun fromJson(json: JsonElement): CommentAnchor? {
      val obj = json as? JsonObject ?: return null
      val startLine = obj["startLine"]?.let { getIntOrNull(it) }
      val endLine = obj["endLine"]?.let { getIntOrNull(it) }
      val startChar = obj["startChar"]?.let { getIntOrNull(it) }
      val endChar = obj["endChar"]?.let { getIntOrNull(it) }
      // A missing or unknown targetType becomes OVERVIEW_BLOCK, the same type used above for
      // anchors built from selectedTextSnippet.
      return CommentAnchor(
        targetType = obj["targetType"]?.let { toEnumOrNull<CommentAnchor.TargetType>(it) }
            ?: CommentAnchor.TargetType.OVERVIEW_BLOCK,
        filePath = obj["filePath"]?.let { getStringOrNull(it) },
        diffSide = obj["diffSide"]?.let { toEnumOrNull<DiffSide>(it) },
        lineRange = if (startLine != null && endLine != null) startLine..endLine else null,
        charRange = if (startChar != null && endChar != null) startChar..endChar else null,
        quotedSnippet = obj["quotedSnippet"]?.let { getStringOrNull(it) },
      )
    }
  }

  // Serializes one comment, with author and actionTaken stored by enum name and timestamp as a
  // JSON number.
  private object ReviewCommentSerializer : JsonSerializer<ReviewComment>() {
    override fun toJson(data: ReviewComment): JsonElement = buildJsonObject {
      put("id", data.id)
      put("author", data.author.name)
      put("text", data.text)
      put("timestamp", data.timestamp)
      put("actionTaken", data.actionTaken.name)
    }

    /**
     * text, id and timestamp are required, and timestamp is parsed as a Long in the same way as
     * createdAt; an unknown author becomes USER and an unknown action becomes NONE.
     */
    override fun fromJson(json: JsonElement): ReviewComment? {
      val obj = json as? JsonObject ?: return null
      return ReviewComment(
        author = obj["author"]?.let { toEnumOrNull<CommentAuthor>(it) } ?: CommentAuthor.USER,
        text = obj["text"]?.let { getStringOrNull(it) } ?: return null,
        id = obj["id"]?.let { getStringOrNull(it) } ?: return null,
        timestamp = (obj["timestamp"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return null,
        actionTaken = obj["actionTaken"]?.let { toEnumOrNull<CommentAction>(it) } ?: CommentAction.NONE,
      )
    }
  }

  // endregion Collaborative Review serialization

  companion object {
    /** Serializes a [PersistedData] instance to a JSON element. */
    fun toJson(data: PersistedData): JsonElement = PersistedDataSerializer.toJson(data)

    /** Deserializes a JSON element to a [PersistedData] instance. */
    fun fromJson(json: JsonElement): PersistedData? = PersistedDataSerializer.fromJson(json)
  }
}
