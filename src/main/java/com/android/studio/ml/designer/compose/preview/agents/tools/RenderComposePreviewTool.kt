/*
 * A tool that renders named @Preview composables, either from a project file or from a code string
 * rendered in that file's context. It writes each rendered image as a PNG in the step's tool
 * storage and answers with one line per preview. The whole answer becomes an error if any preview
 * failed or nothing was rendered.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The results are paired with composableNames by position, so the order of the names decides which
 * line and which PNG each result gets.
 */
@Serializable
data class RenderComposePreviewArgs(
  @ToolArgument(
    description =
      "The absolute path of the Kotlin file that holds the @Preview functions; with `code`, the existing file whose package and module the code is rendered in."
  )
  val filePath: String,
  @ToolArgument(description = "The simple names of the @Preview composable functions to render.")
  val composableNames: List<String>,
  @ToolArgument(description = "Source code to render instead of the file's, without writing it to disk.", optional = true)
  val code: String? = null,
)

/** Renders @Preview composables of a project file ([ComposeRenderer]) or of a code string ([ComposeInMemoryPreviewRenderer]). */
@ToolDescription(
  summary = "Renders Jetpack Compose @Preview functions and saves each rendered image as a PNG file.",
  examples =
    [
      """render_compose_preview(filePath = "/app/src/main/java/com/example/Hero.kt", composableNames = ["HeroPreview"])""",
      """render_compose_preview(filePath = "/app/src/main/java/com/example/Hero.kt", composableNames = ["Draft"], code = "@Preview @Composable fun Draft() { Hero() }")""",
    ],
)
@ToolResult(description = "For each preview, the path of the rendered PNG image and its size, or why it could not be rendered")
class RenderComposePreviewTool : Tool<RenderComposePreviewArgs> {
  /**
   * The name the model uses to call this tool.
   */
  override val name: String = "render_compose_preview"

  override val serializationId: String
    get() = "SimplePayload_RenderComposePreviewTool_v1"

  /**
   * The step payload wraps the args in a SimplePayload.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<RenderComposePreviewArgs>>
    get() = SimplePayload.serializer(RenderComposePreviewArgs.serializer())

  /**
   * First shows a "Render …" summary on the step, then renders, stores the images and sets the
   * response.
   */
  override fun createHandler(context: ToolContext, args: RenderComposePreviewArgs) = ToolHandler { step, _ ->
    step.updatePayload(SimplePayload(args, ToolIconEnum.FILE, "Render ${args.composableNames.joinToString()}"))
    val responses =
      if (args.code != null) {
        // With code given, filePath is only the context for rendering, and the file is not looked
        // up here.
        ComposeInMemoryPreviewRenderer.renderPreviews(context.project, args.code, args.composableNames, args.filePath)
      } else {
        // A path that cannot be resolved ends the handler at once with ERR_FILE_NOT_FOUND, before
        // anything is rendered.
        val file = findVirtualFile(args.filePath, project = context.project)
          ?: return@ToolHandler step.setResponse(Response.error("File not found: ${args.filePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
        // Renders one name at a time, compiling the file for each one.
        args.composableNames.map { ComposeRenderer.render(context.project, it, file, shouldCompileFile = true) }
      }
    // Creates the folder and any missing parents, and does nothing if it already exists.
    val storage = Files.createDirectories(context.sessionStorage.getToolStorage(step))
    // zip stops at the shorter list, so e.g. 3 names with 2 responses give 2 lines.
    val lines =
      responses.zip(args.composableNames) { response, name ->
        when (response) {
          is ComposeRenderer.ComposeRendererResponse.Error -> "$name: ${response.errorMessage}"
          is ComposeRenderer.ComposeRendererResponse.Success -> {
            val image = response.renderResult.renderedImage
            // Named after the composable, e.g. HeroPreview.png, so a name given twice overwrites
            // its own file.
            val png = storage.resolve("$name.png")
            // A success without an image writes no file, and its line ends with ", no image".
            image?.let { ImageIO.write(it, "png", png.toFile()) }
            "$name: ${response.successMessage}" + (image?.let { " (${it.width}x${it.height} px): $png" } ?: ", no image")
          }
        }
      }
    // A single failure makes the whole response an error, although the lines of the successful
    // previews are still included.
    step.setResponse(
      if (responses.any { it is ComposeRenderer.ComposeRendererResponse.Error } || lines.isEmpty()) {
        // No lines, e.g. from an empty composableNames, gives "Nothing was rendered.".
        Response.error(lines.joinToString("\n").ifEmpty { "Nothing was rendered." })
      } else {
        Response.success(lines.joinToString("\n"))
      }
    )
  }
}
