/*
 * Renders one named Compose preview function and turns the outcome into an Error or Success
 * response that also carries compile time. The name-based render resolves the file to PSI, finds
 * its module and preview element, then passes them to the element-based render. That render can
 * fast-compile the file and push the output as a class loader overlay. It then wraps the preview
 * in a generated XML light file, renders it and waits up to one minute. Dynamic chat renders,
 * which may be in-memory files, get fallbacks for both the module lookup and the preview lookup.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.compile.fast.CompilationResult
import com.android.tools.compile.fast.isSuccess
import com.android.tools.configurations.Configuration
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.compose.preview.getPreviewNodes
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.idea.rendering.AndroidBuildTargetReference
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.isSuccess
import com.android.tools.idea.rendering.RenderUtils
import com.android.tools.idea.rendering.errors.ComposeRenderErrorContributor
import com.android.tools.idea.rendering.errors.ui.RenderErrorModel.Issue
import com.android.tools.idea.uibuilder.model.NlComponentRegistrar
import com.android.tools.idea.util.androidFacet
import com.android.tools.preview.ComposePreviewElement
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.applyTo
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderAsyncActionExecutor.RenderingTopic
import com.android.tools.rendering.RenderResult
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.module.ModuleUtilCore.KEY_MODULE
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.toUElementOfType
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull

/**
 * Holds no state of its own, so each call depends only on its arguments and on project services.
 */
object ComposeRenderer {

  sealed interface ComposeRendererResponse {
    /**
     * Time spent in the fast compile; zero whenever no compilation ran, including failures
     * reported before compiling.
     */
    val compilationDurationMs: Long

    /**
     * The default of 0 lets the early lookup failures omit the duration.
     */
    data class Error(
      val errorMessage: String,
      val status: RenderError,
      override val compilationDurationMs: Long = 0,
    ) : ComposeRendererResponse

    /**
     * isRound comes from the rendered device's screen shape, and displayName from the preview's
     * display settings; both fall back to their defaults when unknown.
     */
    data class Success(
      val successMessage: String,
      val renderResult: RenderResult,
      override val compilationDurationMs: Long,
      val isRound: Boolean = false,
      val displayName: String? = null,
    ) : ComposeRendererResponse
  }

  /**
   * Renders a Jetpack Compose component from a specific virtual file.
   *
   * @param composableName The simple name of the composable function to render.
   */
  suspend fun render(
    project: Project,
    composableName: String,
    virtualFile: VirtualFile,
    shouldCompileFile: Boolean = false,
    useLayoutScanner: Boolean = false,
    showDecorations: Boolean = false,
    customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
    nlModelConsumer: ((NlModel) -> Unit)? = null,
    renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
  ): ComposeRendererResponse {
    // PSI access needs a read action; a file that yields no PSI ends the call with
    // ERROR_FILE_NOT_FOUND.
    val psiFile =
      readAction { virtualFile.toPsiFile(project) }
        ?: return ComposeRendererResponse.Error(
          "Failed to get PSI file.",
          RenderError.ERROR_FILE_NOT_FOUND,
        )

    // For in-memory files during Dynamic Chat rendering, the PSI file may not have module info.
    // In that case the module is looked up from the file's user data or its origin file.
    val isInMemoryRender = renderTopic == RenderingTopic.DYNAMIC_CHAT_RENDER
    val module =
      readAction {
        // Returning null from inside the read action falls through to the ERROR_MODULE_NOT_FOUND
        // response below rather than touching a disposed project or an invalid file.
        if (project.isDisposed || !psiFile.isValid) {
          return@readAction null
        }
        psiFile.module
          ?: if (isInMemoryRender) {
            findModuleForInMemoryFile(project, psiFile, virtualFile)
          } else {
            null
          }
      }
        ?: return ComposeRendererResponse.Error(
          "Failed to get module.",
          RenderError.ERROR_MODULE_NOT_FOUND,
        )

    // isInMemoryRender is passed so that the finder can use the preview-node fallback when the
    // annotation finder finds nothing.
    val previewElement =
      findPreviewElement(psiFile, project, composableName, isInMemoryRender)
        ?: return ComposeRendererResponse.Error(
          "Failed to find preview element.",
          RenderError.ERROR_COMPONENT_NOT_FOUND,
        )

    // The PSI file and module resolved here are handed to the overload that does the compiling and
    // rendering.
    return render(
      project,
      previewElement,
      psiFile,
      module,
      shouldCompileFile,
      useLayoutScanner,
      showDecorations,
      customViewInfoParser,
      nlModelConsumer,
      renderTopic,
    )
  }

  /**
   * Finds the module for an in-memory file.
   *
   * The module is taken from the user data of the PSI file or the virtual file; for a
   * BackedVirtualFile, the module of its origin file is used.
   */
  private fun findModuleForInMemoryFile(
    project: Project,
    psiFile: PsiFile,
    virtualFile: VirtualFile,
  ): Module? {
    // First try to get user data from the PSI file
    var module = psiFile.getUserData(KEY_MODULE)
    // Lookup order is PSI user data, then virtual file user data, then the origin file's module;
    // the first non-null result wins.
    if (module != null) {
      return module
    }

    // Then try to get it from the virtual file
    module = virtualFile.getUserData(KEY_MODULE)
    if (module != null) {
      return module
    }

    // For BackedVirtualFile, try to get module from origin file
    if (virtualFile is BackedVirtualFile) {
      val originFile = virtualFile.getOriginFile()
      // An origin file that is gone or invalid is skipped, and the method returns null instead of
      // querying the module index.
      if (originFile != null && originFile.isValid) {
        module = ModuleUtilCore.findModuleForFile(originFile, project)
        if (module != null) {
          return module
        }
      }
    }

    return null
  }

  suspend fun render(
    project: Project,
    previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
    psiFile: PsiFile,
    module: Module,
    shouldCompileFile: Boolean = false,
    useLayoutScanner: Boolean = false,
    showDecorations: Boolean = false,
    customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
    nlModelConsumer: ((NlModel) -> Unit)? = null,
    renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
  ): ComposeRendererResponse {
    // A module without an Android facet is reported under the compilation-failed status, even
    // though nothing was compiled.
    val facet =
      module.androidFacet
        ?: return ComposeRendererResponse.Error(
          "Failed to get the Android facet of module ${module.name}.",
          RenderError.ERROR_COMPILATION_FAILED,
        )

    // This value stays 0 when shouldCompileFile is false, and every response below reports it.
    var compilationTime = 0L
    if (shouldCompileFile) {
      val fastPreviewManager = FastPreviewManager.getInstance(project)
      val buildTargetReference = BuildTargetReference.from(module, psiFile.virtualFile)
      // Only the compile request is timed, in wall-clock milliseconds.
      val compilationStartTime = System.currentTimeMillis()
      val (compilationResult, outputPath) =
        fastPreviewManager.compileRequest(psiFile, buildTargetReference)
      compilationTime = System.currentTimeMillis() - compilationStartTime
      if (!compilationResult.isSuccess) {
        // A message comes from the throwable when the result carries one. Otherwise the result's
        // own string form is used.
        val errorMessage =
          (compilationResult as? CompilationResult.WithThrowable)?.e?.message
            ?: compilationResult.toString()
        return ComposeRendererResponse.Error(
          "The file ${psiFile.name} failed to compile:\n$errorMessage",
          RenderError.ERROR_COMPILATION_FAILED,
          compilationDurationMs = compilationTime,
        )
      }
      // The overlay is pushed before the render future is created below, so it is in place by the
      // time the render starts.
      val moduleClassLoaderOverlays = ModuleClassLoaderOverlays.getInstance(buildTargetReference)
      // Dynamic chat rendering uses the non-persistent overlay path.
      if (renderTopic == RenderingTopic.DYNAMIC_CHAT_RENDER) {
        // Dynamic chat renders push the output as a non-persistent overlay path; every other topic
        // uses the persistent push.
        moduleClassLoaderOverlays.pushNonPersistentOverlayPath(Path.of(outputPath))
      } else {
        moduleClassLoaderOverlays.pushOverlayPath(Path.of(outputPath))
      }
    }

    val renderResultFuture =
      getRenderResultFuture(
        project,
        previewElement,
        facet,
        psiFile.virtualFile,
        useLayoutScanner,
        showDecorations,
        customViewInfoParser,
        nlModelConsumer,
        renderTopic,
      )

    // Blocks the calling thread for up to one minute. A timeout or a failed future throws out of
    // this method, because nothing here catches it.
    val renderResult = renderResultFuture.get(1, TimeUnit.MINUTES)

    // Checks run only when the logger has errors, in this order: Compose errors, then a missing
    // ComposeViewAdapter, then the first error-severity message that has a throwable. If none
    // match, the result is judged by isSuccess below.
    if (renderResult.logger.hasErrors()) {
      val composeErrors = ComposeRenderErrorContributor.reportComposeErrors(renderResult.logger)
      if (composeErrors.isNotEmpty()) {
        // Each issue becomes its summary, HTML content, stack trace and optional hint, and issues
        // are separated by a blank line.
        val errorString =
          composeErrors.joinToString("\n\n") { issue: Issue ->
            val stackTrace = issue.throwable?.stackTraceToString() ?: ""
            // The hint is empty when the issue has no throwable or when getHint returns null.
            val hint =
              issue.throwable?.let {
                val hintContent = ComposeRenderErrorContributor.getHint(it)
                if (hintContent != null) "\nHint:\n$hintContent" else ""
              } ?: ""
            "${issue.summary}\n${issue.htmlContent}\n$stackTrace$hint"
          }
        return ComposeRendererResponse.Error(
          "Preview has Render Errors:\n$errorString",
          RenderError.ERROR_RENDER_FAILED,
          compilationDurationMs = compilationTime,
        )
      }

      // Missing classes checks
      if (
        renderResult.logger.missingClasses.any { it == "androidx.compose.ui.tooling.ComposeViewAdapter" }
      ) {
        return ComposeRendererResponse.Error(
          "Missing ComposeViewAdapter unable to render",
          RenderError.ERROR_RENDER_FAILED,
          compilationDurationMs = compilationTime,
        )
      }

      // Render problems with throwables
      renderResult.logger.messages
        .find { it.severity == ProblemSeverity.ERROR && it.throwable != null }
        ?.also { msg ->
          return ComposeRendererResponse.Error(
            "Preview has Render Errors" + ":\n${msg.throwable?.stackTraceToString()}",
            RenderError.ERROR_RENDER_FAILED,
            compilationDurationMs = compilationTime,
          )
        }
    }

    return if (renderResult.isSuccess) {
      // With no render context, configuration or device, isRound becomes false.
      val device = renderResult.renderContext?.configuration?.device
      ComposeRendererResponse.Success(
        successMessage = "Successfully rendered ${previewElement.methodFqn}",
        renderResult = renderResult,
        compilationDurationMs = compilationTime,
        isRound = device?.isScreenRound ?: false,
        displayName = previewElement.displaySettings.name,
      )
    } else {
      // Each part is appended only when non-null. With both exception and message null, the text
      // is just the first sentence.
      val exception = renderResult.renderResult.exception
      val errorMessage = renderResult.renderResult.errorMessage
      ComposeRendererResponse.Error(
        "There was an error while trying to render the preview." +
          (exception?.let { " Stack trace:\n${it.stackTraceToString()}" } ?: "") +
          (errorMessage?.let { "\nError message: $it" } ?: ""),
        RenderError.UNKNOWN_RENDER_ERROR,
        compilationDurationMs = compilationTime,
      )
    }
  }

  /**
   * Builds the JVM-style name that the preview finder reports as methodFqn. For example, a
   * top-level Bar in Screen.kt of package a.b gives a.b.ScreenKt.Bar under the default facade
   * naming. A Bar inside class a.b.Host gives a.b.Host.Bar.
   */
  suspend fun getPreviewFqn(psiFile: PsiFile, composableName: String): String? {
    return readAction {
      // Non-Kotlin files yield null, which findPreviewElement treats as not found.
      val ktFile = psiFile as? KtFile ?: return@readAction null

      val composableFunction =
        SyntaxTraverser.psiTraverser(ktFile)
          .filter(KtNamedFunction::class.java)
          .firstOrNull { it.name == composableName }
          ?: return@readAction null

      val containingClass =
        PsiTreeUtil.getParentOfType(composableFunction, KtClassOrObject::class.java)?.fqName?.asString()
          ?: JvmFileClassUtil.getFileClassInfoNoResolve(ktFile).facadeClassFqName.asString()

      // An empty container name yields the bare function name, with no leading dot.
      if (containingClass.isEmpty()) {
        composableName
      } else {
        "$containingClass.$composableName"
      }
    }
  }

  private fun getRenderResultFuture(
    project: Project,
    previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
    facet: AndroidFacet,
    file: VirtualFile,
    useLayoutScanner: Boolean,
    showDecorations: Boolean,
    customViewInfoParser: ((Any) -> List<ViewInfo>)?,
    nlModelConsumer: ((NlModel) -> Unit)?,
    renderTopic: RenderingTopic,
  ): CompletableFuture<RenderResult> {
    // The preview element's XML is wrapped in a light virtual file, with the source file passed
    // along. This light file is what gets rendered.
    val previewXml =
      ComposeAdapterLightVirtualFile("renderedPreviewElement.xml", previewElement.toPreviewXml().buildString(), file)
    return createRenderResultFuture(
      facet,
      previewXml,
      useLayoutScanner = useLayoutScanner,
      customViewInfoParser = customViewInfoParser,
      showDecorations = showDecorations,
      configure = { configuration ->
        RenderUtils.clearCache(listOf(configuration))
        previewElement.applyTo(configuration)
        // Force the theme and device to load before rendering
        configuration.theme
        configuration.device
        // Hand the model to the consumer once the configuration is set up
        nlModelConsumer?.invoke(
          createNlModelForPreviewElement(project, facet, file, previewXml, configuration)
        )
      },
      renderTopic = renderTopic,
    )
  }

  suspend fun findPreviewElement(
    psiFile: PsiFile,
    project: Project,
    composableName: String,
    isInMemoryRender: Boolean = false,
  ): ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>? {
    // A null name from getPreviewFqn means no Kotlin function with that name was found.
    val previewFqn = getPreviewFqn(psiFile, composableName) ?: return null

    // Annotation-found previews are matched by exact methodFqn against the name built by
    // getPreviewFqn.
    val fileElement =
      AnnotationFilePreviewElementFinder.findPreviewElements(project, psiFile.virtualFile)
        .firstOrNull { it.methodFqn == previewFqn }

    // Resolving may produce several instances, but only the first is used.
    val definitionElement = fileElement?.resolve()?.firstOrNull()
    if (definitionElement != null) {
      // Because generics are erased, the safe cast checks only the instance type at runtime; an
      // element of another type yields null.
      @Suppress("UNCHECKED_CAST")
      return definitionElement
        as? ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>
    }

    // Fallback for in-memory files when the annotation finder finds no preview element
    if (isInMemoryRender) {
      // Only in-memory renders get this second lookup; others return null here.
      return findInMemoryPreviewElement(psiFile, composableName)
    }

    return null
  }

  /**
   * Finds a preview element for an in-memory file when the regular finder fails, using the preview
   * nodes of the composable method.
   */
  private suspend fun findInMemoryPreviewElement(
    psiFile: PsiFile,
    composableName: String,
  ): ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>? {
    // Find the composable method in the in-memory file
    val composableMethod =
      readAction {
        // The file is rechecked here because it may have become invalid before this read action
        // runs.
        if (!psiFile.isValid) return@readAction null

        val ktFunction =
          SyntaxTraverser.psiTraverser(psiFile)
            .filter(KtNamedFunction::class.java)
            .firstOrNull { it.name == composableName }
            ?: return@readAction null
        // The Kotlin function is converted to a UAST method so that its preview nodes can be
        // collected; if the conversion fails, the result is null.
        ktFunction.toUElementOfType<UMethod>()
      } ?: return null

    val previewNode =
      try {
        // The first node that is a ComposePreviewElement is taken; other node types are skipped.
        composableMethod
          .getPreviewNodes(null, false)
          .filterIsInstance<ComposePreviewElement<*>>()
          .firstOrNull()
      } catch (e: ProcessCanceledException) {
        throw e
      } catch (e: Exception) {
        null
      }
    if (previewNode == null) return null

    // Resolution runs in a fresh read action with a validity recheck, since the file may have
    // changed since the first read.
    return readAction {
      if (!psiFile.isValid) return@readAction null
      @Suppress("UNCHECKED_CAST")
      previewNode.resolve().firstOrNull()
        as? ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>
    }
  }

  /**
   * Builds the model over the generated XML light file, using the source file and facet for the
   * build target reference.
   */
  private fun createNlModelForPreviewElement(
    parentDisposable: Disposable,
    facet: AndroidFacet,
    file: VirtualFile,
    lightVirtualFile: VirtualFile,
    configuration: Configuration,
  ): NlModel {
    return NlModel.Builder(
        parentDisposable,
        AndroidBuildTargetReference.from(facet, file),
        lightVirtualFile,
        configuration,
      )
      .withComponentRegistrar(NlComponentRegistrar)
      .withXmlProvider { project, virtualFile ->
        NlModel.getDefaultFile(project, virtualFile).also {
          // Tagging the XML file with the facet's module lets KEY_MODULE lookups, like the one in
          // findModuleForInMemoryFile, find the module for this file.
          it.putUserData(KEY_MODULE, facet.module)
        }
      }
      .build()
  }
}
