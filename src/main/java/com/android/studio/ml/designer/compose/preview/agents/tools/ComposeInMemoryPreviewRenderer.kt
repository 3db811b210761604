package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.compile.fast.CompilationResult
import com.android.tools.compile.fast.isSuccess
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.preview.PreviewDisplaySettings
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.google.wireless.android.sdk.stats.RenderToolEvent
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtFile
import com.intellij.notebook.editor.BackedVirtualFile

/**
 * Renders Compose previews from in-memory source code without writing to the file system.
 *
 * This object orchestrates the process of compiling and rendering Compose previews from a source
 * string. It creates a temporary, in-memory file to compile the code and then sets up a temporary
 * classloader overlay to make this new code available for rendering.
 *
 * If successful, it uses the [FastPreviewManager] for compilation.
 */
@StabilityInferred(parameters = 0)
object ComposeInMemoryPreviewRenderer {
  /**
   * MULTILINE lets ^ match at any line start, so a package clause on any line counts, with or
   * without a trailing semicolon.
   */
  private val PACKAGE_PATTERN = Regex("^\\s*package\\s+[\\w.]+(\\s*;\\s*)?", RegexOption.MULTILINE)

  private val uniqueFileCounter = AtomicLong(0)

  /** Resolves a context file path to a VirtualFile, or null if not found/invalid. */
  private fun resolveContextFile(contextFilePath: String): VirtualFile? {
    // A blank path is reported as not found without touching the file system.
    if (contextFilePath.isBlank()) return null
    return try {
      // A malformed path throws InvalidPathException and is treated the same as a missing file.
      VfsUtil.findFile(Paths.get(contextFilePath), true)
    } catch (e: InvalidPathException) {
      null
    }
  }

  /**
   * Processes preview rendering from source code for an array of composable function names.
   *
   * @param project The project context.
   * @param code The user-provided source code for the preview(s).
   * @param composableNames The array of names of the composable function to render (e.g. "MyHero").
   * @param contextFilePath The absolute path to the existing Kotlin file to use as a context for
   *   imports and the package name.
   * @return A list of ComposeRendererResponse objects, one for each rendered composable.
   */
  suspend fun renderPreviews(
    project: Project,
    code: String,
    composableNames: List<String>,
    contextFilePath: String,
  ): List<ComposeRenderer.ComposeRendererResponse> {
    // With the flag off the caller gets an empty list rather than an error.
    if (!StudioFlags.COMPOSE_IN_MEMORY_PREVIEW_ENABLED.get()) return emptyList()
    if (project.isDisposed) {
      return listOf(
        ComposeRenderer.ComposeRendererResponse.Error(
          "Project is already disposed.",
          RenderToolEvent.RenderError.ERROR_UNEXPECTED,
        )
      )
    }
    val contextFile =
      resolveContextFile(contextFilePath)
        ?: return listOf(
          ComposeRenderer.ComposeRendererResponse.Error(
            "Context file not found at path: $contextFilePath",
            RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND,
          )
        )
    if (!contextFile.isValid) {
      return listOf(
        ComposeRenderer.ComposeRendererResponse.Error(
          "Context file at $contextFilePath is invalid or deleted.",
          RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND,
        )
      )
    }
    // Module lookup reads project structure, so it runs under a read action.
    val module =
      readAction { ModuleUtilCore.findModuleForFile(contextFile, project) }
        ?: return listOf(
          ComposeRenderer.ComposeRendererResponse.Error(
            "Module not found for context file: $contextFilePath",
            RenderToolEvent.RenderError.ERROR_MODULE_NOT_FOUND,
          )
        )

    val compileAndProcessResult = compileInMemorySource(project, module, code, contextFile)

    when (compileAndProcessResult) {
      is InMemoryCompilationResult.Failure -> return listOf(compileAndProcessResult.errorResponse)
      is InMemoryCompilationResult.Success -> {
        val psiFile = compileAndProcessResult.psiFile
        val compilationDurationMs = compileAndProcessResult.durationMs
        // Compilation suspends, so the project may have been disposed meanwhile; the error still
        // reports the compile time.
        if (project.isDisposed) {
          return listOf(
            ComposeRenderer.ComposeRendererResponse.Error(
              "Project was disposed during compilation.",
              RenderToolEvent.RenderError.ERROR_UNEXPECTED,
              compilationDurationMs,
            )
          )
        }

        // One response per name, in the given order, all from a single compile; an empty list of
        // names yields no responses even though compilation ran.
        return composableNames.map { name ->
          renderComposablePreview(project, psiFile, module, name, compilationDurationMs)
        }
      }
    }
  }

  /**
   * Prepends the context file's package declaration to [code] unless [code] already declares a
   * package or the context file has no non-blank package.
   */
  @RequiresReadLock
  @VisibleForTesting
  internal fun prepareSourceCode(
    project: Project,
    code: String,
    contextVirtualFile: VirtualFile,
  ): String {
    // Code that already declares a package is returned unchanged, because prepending another
    // clause would give the file two package declarations.
    if (PACKAGE_PATTERN.containsMatchIn(code)) {
      return code
    }

    val contextPsiFile = contextVirtualFile.toPsiFile(project) as? KtFile
    // A context file in the root package has a blank name, so no clause is added and the code
    // stays in the default package.
    val contextPackage = contextPsiFile?.packageFqName?.asString()?.takeIf { it.isNotBlank() }

    // With context package com.example and code "fun A() {}", the result is "package
    // com.example\n\nfun A() {}".
    return if (contextPackage != null) "package $contextPackage\n\n" + code else code
  }

  private sealed interface InMemoryCompilationResult {
    data class Success(val psiFile: PsiFile, val durationMs: Long) : InMemoryCompilationResult

    data class Failure(
      val errorResponse: ComposeRenderer.ComposeRendererResponse.Error
    ) : InMemoryCompilationResult
  }

  private class InMemoryComposeLightVirtualFile(
    name: String,
    content: String,
    private val origin: VirtualFile,
  ) : LightVirtualFile(name, origin.fileType, content), BackedVirtualFile {
    /**
     * Exposes the context file as the origin, so the generated file is reported as backed by that
     * real file.
     */
    override fun getOriginFile(): VirtualFile = origin
  }

  /**
   * Compiles [code] as a new in-memory file in [module] and pushes the compiled output as a
   * classloader overlay.
   */
  private suspend fun compileInMemorySource(
    project: Project,
    module: Module,
    code: String,
    contextFile: VirtualFile,
  ): InMemoryCompilationResult {
    val preparedCode = readAction { prepareSourceCode(project, code, contextFile) }

    // Each compile gets a new file name, so concurrent or repeated calls never share one; the
    // first file is DynamicComposePreview_1.kt.
    val uniqueId = uniqueFileCounter.incrementAndGet()
    val rawVirtualFile =
      InMemoryComposeLightVirtualFile(
        "DynamicComposePreview_$uniqueId.kt",
        preparedCode,
        contextFile,
      )
    // The light file lies outside every content root, so the module is attached directly for
    // module lookups on this file to resolve to the context file's module.
    rawVirtualFile.putUserData(ModuleUtilCore.KEY_MODULE, module)

    val psiFile: PsiFile? = readAction { rawVirtualFile.toPsiFile(project) }

    if (psiFile == null) {
      return InMemoryCompilationResult.Failure(
        ComposeRenderer.ComposeRendererResponse.Error(
          "Failed to get PSI file for generated preview.",
          RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND,
        )
      )
    }

    // Compile the file and get the output path. This is Fast Preview.
    val previewManager = FastPreviewManager.getInstance(project)
    val buildTarget = BuildTargetReference.from(module, rawVirtualFile)

    val startTime = System.currentTimeMillis()
    val (compileResult, outputPath) = previewManager.compileRequest(psiFile, buildTarget)
    // Wall-clock time of the compile request alone, excluding PSI creation and overlay setup.
    val compilationDurationMs = System.currentTimeMillis() - startTime

    if (!compileResult.isSuccess) {
      // Prefers the throwable's message and falls back to the result's string form when there is
      // no throwable or it has no message.
      val compilationError =
        (compileResult as? CompilationResult.WithThrowable)?.e?.message ?: compileResult.toString()
      return InMemoryCompilationResult.Failure(
        ComposeRenderer.ComposeRendererResponse.Error(
          "The file ${rawVirtualFile.name} failed to compile:\n$compilationError",
          RenderToolEvent.RenderError.ERROR_COMPILATION_FAILED,
          compilationDurationMs,
        )
      )
    }

    // The overlay is pushed only after a successful compile, so rendering loads the new classes
    // instead of the module's built ones.
    ModuleClassLoaderOverlays.getInstance(buildTarget).pushNonPersistentOverlayPath(Path.of(outputPath))
    return InMemoryCompilationResult.Success(psiFile, compilationDurationMs)
  }

  /** Renders the preview named [name] from [psiFile] with its background removed. */
  private suspend fun renderComposablePreview(
    project: Project,
    psiFile: PsiFile,
    module: Module,
    name: String,
    compilationDurationMs: Long,
  ): ComposeRenderer.ComposeRendererResponse {
    val originalPreviewElement =
      ComposeRenderer.findPreviewElement(psiFile, project, name, true)
        ?: return ComposeRenderer.ComposeRendererResponse.Error(
          "Failed to find preview element $name.",
          RenderToolEvent.RenderError.ERROR_COMPONENT_NOT_FOUND,
          compilationDurationMs,
        )

    // Only the background changes; every other display setting is copied.
    val newDisplaySettings =
      originalPreviewElement.displaySettings.copy(
        background = PreviewDisplaySettings.Background.None,
      )
    val modifiedPreview =
      originalPreviewElement.createDerivedInstance(
        displaySettings = newDisplaySettings,
        configuration = originalPreviewElement.configuration,
      )

    return ComposeRenderer.render(
      project,
      modifiedPreview,
      psiFile,
      module,
      false,
      false,
      false,
      renderTopic = RenderAsyncActionExecutor.RenderingTopic.DYNAMIC_CHAT_RENDER,
    )
  }
}
