/*
 * Searches a Material Symbols service over HTTP, whose address comes from a system property, and
 * lets the user pick a result in the timeline. FindMaterialSymbolsTool fetches the matching names,
 * posts a MaterialIconSearchPayload whose onChoiceSelected callback completes a deferred, and
 * suspends until the pick arrives. MaterialIconSearchController loads the option images for the
 * picker into Compose state maps, fetching each name until it either succeeds or fails.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.runtime.mutableStateMapOf
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage
import java.net.URI
import java.net.URLEncoder
import javax.imageio.ImageIO
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class MaterialSymbolsSearchArgs(
  @ToolArgument(description = "All keywords, synonyms or candidate icon names to search for, in one list.") val keywords: List<String>,
  @ToolArgument(description = "The icon's format: 'kotlin' (ImageVector) or 'xml' (VectorDrawable).") val format: String = "kotlin",
)

/** Whether icon search goes through the UX AI toolkit's MCP server (`search_icons`); the setting `studiobot.uxAiToolkitMcp`. */
fun isUxAiToolkitMcpEnabled(project: Project): Boolean = System.getProperty("studiobot.uxAiToolkitMcp").toBoolean()

/** The Material Symbols service, at the address of the setting `material.symbols.url`. */
internal fun materialSymbolsUrl(): String =
  System.getProperty("material.symbols.url")?.trimEnd('/') ?: throw IllegalStateException("No Material Symbols service is set (material.symbols.url)")

/**
 * One pickable symbol, identified by its name.
 */
data class ChoiceOption(val name: String)

sealed interface MaterialIconSearchStatus {
  data class WaitingForChoice(val options: List<ChoiceOption>) : MaterialIconSearchStatus
}

/** The picker of a symbol search: the options, and where the user's pick goes. */
class MaterialIconSearchPayload<T>(
  override val args: T,
  val status: MaterialIconSearchStatus,
  val varString: String? = null,
  val colorString: String? = null,
  val onChoiceSelected: ((MaterialSymbolSelection) -> Unit)? = null,
) : ToolCallPayload<T> {
  /**
   * The same fixed summary for every search.
   */
  override val summary: String = "Pick a Material Symbol"
}

/** Fetches the options' images from the service once each; a failed fetch is remembered. */
class MaterialIconSearchController(private val baseUrl: String = materialSymbolsUrl()) {
  /**
   * Compose snapshot state, so a UI reading these maps recomposes when an image arrives. Each
   * image is paired with the varString given when it was fetched.
   */
  val optionImages = mutableStateMapOf<String, Pair<BufferedImage, String?>>()
  val optionLoadFailures = mutableStateMapOf<String, Boolean>()

  suspend fun fetchOptionImageIfNeeded(nameString: String, varString: String?) {
    // A name that already loaded or already failed is not fetched again.
    if (nameString in optionImages || nameString in optionLoadFailures) return
    val image =
      withContext(Dispatchers.IO) {
        // Any failure, such as a bad address, a network error or an unreadable image, becomes null
        // here. ImageIO.read also returns null for data it cannot decode. The name is URL-encoded,
        // so "arrow back" becomes "arrow+back".
        runCatching { ImageIO.read(URI("$baseUrl/icons/${URLEncoder.encode(nameString, Charsets.UTF_8)}.png").toURL()) }.getOrNull()
      }
    // A null image is recorded as a failure, so that name is not tried again.
    if (image != null) optionImages[nameString] = image to varString else optionLoadFailures[nameString] = true
  }
}

@Serializable
data class FindMaterialSymbolsArgs(@ToolArgument(description = "Keywords to search the Material Symbols for.") val keywords: List<String>)

/** Searches the Material Symbols and lets the user pick one in the timeline; answers with the pick. */
@ToolDescription(summary = "Searches the Material Symbols for the keywords and lets the user pick one.")
class FindMaterialSymbolsTool : Tool<FindMaterialSymbolsArgs> {
  override val name = "find_material_symbols_tool"
  override val serializationId = "SimplePayload_FindMaterialSymbolsTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<FindMaterialSymbolsArgs>> = SimplePayload.serializer(FindMaterialSymbolsArgs.serializer())

  /**
   * Hands every call to run; the handler's second parameter is not used.
   */
  override fun createHandler(context: ToolContext, args: FindMaterialSymbolsArgs) = ToolHandler { step, _ -> run(step, args) }

  private suspend fun run(step: MutableToolCallStep, args: FindMaterialSymbolsArgs) {
    // Splits every keyword on whitespace and commas and drops empty pieces; e.g. ["arrow back",
    // "nav,home"] gives "arrow back nav home".
    val query = args.keywords.flatMap { it.split(Regex("[\\s,]+")) }.filter(String::isNotEmpty).joinToString(" ")
    val names =
      withContext(Dispatchers.IO) {
        // Throws IllegalStateException when material.symbols.url is not set. A network failure
        // also propagates out of run.
        val body = URI("${materialSymbolsUrl()}/search?q=${URLEncoder.encode(query, Charsets.UTF_8)}").toURL().readText()
        // Expects a JSON array of strings; any other shape throws.
        Json.parseToJsonElement(body).jsonArray.map { it.jsonPrimitive.content }
      }
    // With no results, no picker is shown and the step ends in an error.
    if (names.isEmpty()) return step.setResponse(Response.error("No Material Symbols match '$query'.", ToolExecutionStatus.ERROR_OCCURRED))
    val picked = CompletableDeferred<MaterialSymbolSelection>()
    // CompletableDeferred.complete succeeds only once, so only the first pick counts and later
    // calls are ignored.
    step.updatePayload(MaterialIconSearchPayload(args, MaterialIconSearchStatus.WaitingForChoice(names.map(::ChoiceOption)), onChoiceSelected = { picked.complete(it) }))
    // Suspends until the user picks, with no timeout here.
    val selection = picked.await()
    // Replaces the picker with a plain summary, so the options are no longer offered.
    step.updatePayload(SimplePayload(args, ToolIconEnum.FILE, "Picked ${selection.name}"))
    // The empty case gives " ()" and is dropped, so only the values that are present appear in
    // parentheses, e.g. settings alone give "… 'home' (FILL 1).".
    step.setResponse(Response.success("The user picked the Material Symbol '${selection.name}'" + listOfNotNull(selection.settings, selection.color).joinToString(", ", " (", ")").takeIf { it != " ()" }.orEmpty() + "."))
  }
}
