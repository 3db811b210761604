package com.google.studiobot.agentsdk.utils

import com.google.gson.Gson
import com.google.studiobot.agentsdk.symbol.LinkSymbolProvider
import com.google.studiobot.agentsdk.symbol.SymbolType
import com.intellij.codeInsight.navigation.PsiTargetNavigator
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.pom.Navigatable
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.UIUtil
import java.awt.KeyboardFocusManager
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.MouseEvent
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlin.io.path.bufferedWriter
import kotlin.text.Charsets

private val LOG = Logger.getInstance("com.google.studiobot.agentsdk.utils.PathUtils")

// Used to indicate URL-encoded paths in the string returned by encodeUrl().
private const val ENCODED_URL_PREFIX = "encoded_url://"

/**
 * Attempts to find a VirtualFile for the given path or URL.
 *
 * The method tries to resolve the path using different strategies:
 * 1. Using the provided virtual file system (defaulting to [LocalFileSystem]). This handles standard file paths
 * (automatically converting Windows backslashes to slashes).
 * 2. If a project is given, resolving the path relative to the project directory.
 * 3. On Windows, special handling for WSL paths (e.g. `//wsl.localhost/docker-desktop/...`) if the initial lookup
 * fails; it retries with backslashes.
 * 4. Looking up JAR filesystem paths (based on the `!/` separator).
 * 5. Handling prefixed environment URLs (e.g. `trajectory://`, `serialized://`, `jrt:`) by delegating to
 * [findVirtualFileByUrl] as fallback, which decodes potentially encoded URLs and handles `jrt:` URLs specifically.
 *
 * @param pathOrUrl The absolute or relative path, or URL, to find the file for.
 * @param fileSystem The virtual file system to search for the file (defaults to [LocalFileSystem]).
 * @param refresh Whether to refresh the VFS entry if found, ensuring it's up-to-date.
 * @param project the current project (optional). If provided, used to resolve relative paths.
 * @return The [VirtualFile] if found, or `null` otherwise.
 */
fun findVirtualFile(
  pathOrUrl: String,
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  refresh: Boolean = false,
  project: Project? = null,
): VirtualFile? {
  // Backslashes become forward slashes, so "C:\a\b.kt" is looked up as "C:/a/b.kt".
  val path = FileUtil.toSystemIndependentName(pathOrUrl)
  val file =
    if (refresh) {
      fileSystem.refreshAndFindFileByPath(path)
    } else {
      fileSystem.findFileByPath(path)
    }
  if (file != null) return file

  // If not found, try resolving as a relative path within the project directory.
  project?.let {
    // A leading slash is dropped so "/src/Foo.kt" resolves as "src/Foo.kt" under the guessed
    // project directory.
    val relativePath = path.removePrefix("/")
    val projectDir = ProjectUtil.guessProjectDir(project)
    projectDir?.findFileByRelativePath(relativePath)?.let {
      return it
    }
  }

  // On Windows, retry WSL paths with backslashes if the default path didn't work.
  if (SystemInfo.isWindows && path.startsWith("//wsl.localhost/")) {
    // Returns this lookup's result even when it is null, so the JAR and URL fallbacks below are
    // never tried for WSL paths on Windows.
    val windowsPath = path.replace('/', '\\')
    if (windowsPath != path) {
      return if (refresh) {
        fileSystem.refreshAndFindFileByPath(windowsPath)
      } else {
        fileSystem.findFileByPath(windowsPath)
      }
    }
  }

  // Give the archive filesystem a try for paths containing the "!/" separator.
  if (path.contains("!/") && !path.startsWith("jar")) {
    JarFileSystem.getInstance().findFileByPath(path)?.let { return it }
  }
  return findVirtualFileByUrl(pathOrUrl)
}

/**
 * Determines if a path is for a JAR file. This does not require the JAR file to actually exist at the path.
 *
 * @param pathOrUrl The absolute or relative path, or URL, to check.
 * @return `true` if the path looks like a JAR file system path, `false` otherwise.
 */
fun isJarPath(pathOrUrl: String): Boolean {
  val path = FileUtil.toSystemIndependentName(pathOrUrl)
  return path.contains("!/") || path.startsWith("jar")
}

/**
 * Determines if a path is for a JRT file. This does not require the JRT file to actually exist at the path.
 *
 * @param pathOrUrl The absolute or relative path, or URL, to check.
 * @return `true` if the path looks like a JRT file system path, `false` otherwise.
 */
fun isJrtPath(pathOrUrl: String): Boolean {
  return pathOrUrl.startsWith("jrt:")
}

/**
 * Characters that are considered safe in a URL without encoding.
 */
const val safeChars =
  "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
    "0123456789" +
    "-._~" + // unreserved
    ":/?#[]@" + // gen-delims
    "!$&'+,;=" // sub-delims

/**
 * Encodes a URL string to ensure it is safe to pass as a file path.
 *
 * If the URL contains characters outside [safeChars], it is encoded with [URLEncoder] and a custom prefix
 * ([ENCODED_URL_PREFIX]) is prepended to indicate that the path is a URL-encoded path.
 *
 * @param url The URL string to encode.
 * @return The encoded URL string, or the original URL if it does not contain potentially unsafe characters.
 */
fun encodeUrl(url: String): String {
  return if (urlNeedsEncoding(url)) {
    ENCODED_URL_PREFIX + URLEncoder.encode(url, Charsets.UTF_8)
  } else {
    url
  }
}

/**
 * Decodes a URL string that was previously URL-encoded (e.g. returned by [encodeUrl]).
 *
 * Strips the [ENCODED_URL_PREFIX] prefix and decodes the rest of the string using UTF-8.
 *
 * @param url The URL string to decode.
 * @return The decoded URL string, or the original URL if it does not start with the expected prefix.
 */
fun decodeUrl(url: String): String {
  if (url.startsWith(ENCODED_URL_PREFIX)) {
    val encodedPart = url.substring(ENCODED_URL_PREFIX.length)
    return try {
      // On a malformed escape the payload is returned still encoded, but with the prefix removed.
      URLDecoder.decode(encodedPart, Charsets.UTF_8)
    } catch (_: Throwable) {
      encodedPart
    }
  } else {
    return url
  }
}

private fun urlNeedsEncoding(s: String): Boolean {
  // An empty string needs no encoding and is returned as is by encodeUrl.
  for (c in s) {
    if (c !in safeChars) return true
  }

  return false
}

/**
 * Attempts to find a VirtualFile for the given URL.
 *
 * This method handles both URL-encoded paths and non-typical virtual file URL paths (e.g. `serialized://logcat`,
 * `trajectory://tool_results/...` etc.).
 *
 * @param url The URL to find the file for. It may or may not be encoded.
 * @return The [VirtualFile] if found, or `null` otherwise.
 */
fun findVirtualFileByUrl(url: String): VirtualFile? {
  val decoded = decodeUrl(url)
  val result =
    if (decoded.startsWith("jrt:")) {
      // Handle jrt URLs specially by decoding them once before the lookup.
      var decoded2 =
        try {
          "jrt:" + URLDecoder.decode(decoded, Charsets.UTF_8).substring("jrt:".length)
        } catch (_: Throwable) {
          decoded
        }
      // The url may contain an element suffix which VirtualFileManager can't resolve.
      decoded2 = decoded2.substringBeforeLast(";element:")
      VirtualFileManager.getInstance().findFileByUrl(decoded2)
    } else {
      VirtualFileManager.getInstance().findFileByUrl(decoded)
    }
  if (result != null) return result
  if (decoded.contains('%')) {
    decoded.let {
      // Try decoding once more in case the URL is still percent-encoded.
      val doubleDecoded =
        try {
          // '+' is escaped first so a literal plus survives as '+' instead of turning into a
          // space; "a%20b+c" decodes to "a b+c".
          URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8)
        } catch (_: Throwable) {
          null
        }
      // The second lookup runs only when decoding actually changed the string, and its result is
      // returned even if null.
      if (doubleDecoded != it && doubleDecoded != null) {
        return VirtualFileManager.getInstance().findFileByUrl(doubleDecoded)
      }
    }
  }
  return null
}

/**
 * Navigates to a file or URL.
 *
 * @param pathOrUrl The file path or URL, may contain line number fragment.
 * @param line The line number to scroll to; -1 uses the line from the fragment, and a value lower than 1 opens the
 * file without scrolling to a line.
 * @param showHtmlInBrowser If true, .html files are opened in browser.
 */
fun navigateToPath(
  project: Project,
  pathOrUrl: String,
  line: Int = -1,
  localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  showHtmlInBrowser: Boolean = true,
) {
  // Runs at once when already on the EDT, otherwise it is queued there.
  UIUtil.invokeLaterIfNeeded {
    val action =
      object : AnAction("Navigate to $pathOrUrl") {
        override fun actionPerformed(e: AnActionEvent) {
          performNavigation(e)
        }

        private fun performNavigation(e: AnActionEvent): Boolean {
          // Only the first '#' splits path from fragment; everything after it goes to the line
          // parser.
          val hashIndex = pathOrUrl.indexOf('#')
          val pathOrUrlCleaned = if (hashIndex != -1) pathOrUrl.substring(0, hashIndex) else pathOrUrl
          val fragment = if (hashIndex != -1) pathOrUrl.substring(hashIndex + 1) else null
          val (startLine, endLine) = parseLineRangeFromFragment(fragment)
          // An explicit line overrides the fragment's start line, but the fragment's end line is
          // still used for the selection below.
          val targetLine = if (line == -1) startLine else line

          // Handle settings:// URLs
          if (pathOrUrl.startsWith(SETTINGS_URL_PREFIX)) {
            val configurableId = pathOrUrl.substring(SETTINGS_URL_PREFIX.length)
            val showSettings = Runnable {
              if (project.isDisposed) {
                return@Runnable
              }
              ShowSettingsUtil.getInstance().showSettingsDialog(project, configurableId)
            }

            val application = ApplicationManager.getApplication()
            // In unit test mode, or without an application, the dialog is requested synchronously.
            if (application != null && !application.isUnitTestMode) {
              // ModalityState.any() lets the settings dialog open even while another modal dialog
              // is showing.
              application.invokeLater(showSettings, ModalityState.any())
            } else {
              showSettings.run()
            }
            return true
          }

          return if (
            pathOrUrl.startsWith("http://") ||
              pathOrUrl.startsWith("https://") ||
              (showHtmlInBrowser && pathOrUrlCleaned.endsWith(".html"))
          ) {
            // The browser gets the full string including the fragment, while the .html test uses
            // the cleaned path, so "a.html#L3" still matches.
            BrowserUtil.browse(pathOrUrl)
            true
          } else if (
            pathOrUrl.startsWith(SYMBOL_URL_PREFIX) ||
              pathOrUrl.startsWith(CLASS_URL_PREFIX) ||
              pathOrUrl.startsWith(METHOD_URL_PREFIX) ||
              pathOrUrl.startsWith(FIELD_URL_PREFIX)
          ) {
            // Handle symbol:// and related URLs
            val (symbol, symbolType) =
              when {
                pathOrUrl.startsWith(CLASS_URL_PREFIX) ->
                  pathOrUrl.removePrefix(CLASS_URL_PREFIX) to SymbolType.CLASS
                pathOrUrl.startsWith(METHOD_URL_PREFIX) ->
                  pathOrUrl.removePrefix(METHOD_URL_PREFIX) to SymbolType.METHOD
                pathOrUrl.startsWith(FIELD_URL_PREFIX) ->
                  pathOrUrl.removePrefix(FIELD_URL_PREFIX) to SymbolType.FIELD
                else -> pathOrUrl.removePrefix(SYMBOL_URL_PREFIX) to SymbolType.UNKNOWN
              }
            // The symbol text is taken from the raw string, so any '#' fragment stays part of it.
            handleSymbolLink(project, e, symbol, symbolType)
          } else {
            // Returning false on a missing file has no visible effect, because actionPerformed
            // ignores the result.
            val target = findVirtualFile(pathOrUrlCleaned, localFileSystem, refresh = true, project = project) ?: return false
            val fem = FileEditorManagerEx.getInstanceEx(project)
            val isAgentTab = fem.focusedEditor?.file?.let { isAgentFile(it) } == true
            if (isAgentTab) {
              prepareWindowForNavigation(project, target)
            }
            val descriptor =
              if (targetLine >= 1) {
                // Fragment lines are 1-based and OpenFileDescriptor is 0-based; "#L10" opens at
                // line index 9.
                OpenFileDescriptor(project, target, targetLine - 1, 0)
              } else {
                OpenFileDescriptor(project, target)
              }

            val editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
            if (editor == null) {
              // For files that have no text editor, the descriptor navigates to whatever editor
              // the platform chooses.
              descriptor.navigate(true)
            } else if (targetLine >= 1 && endLine != null && endLine >= targetLine) {
              val doc = editor.document
              val lineCount = doc.lineCount
              if (lineCount > 0) {
                // Both ends are clamped to the document: in a 50-line file, "#L40-L80" selects
                // line indexes 39 to 49.
                val startLineIdx = (targetLine - 1).coerceIn(0, lineCount - 1)
                val endLineIdx = (endLine - 1).coerceIn(0, lineCount - 1)
                if (startLineIdx <= endLineIdx) {
                  val start = doc.getLineStartOffset(startLineIdx)
                  val end = doc.getLineEndOffset(endLineIdx)
                  editor.selectionModel.setSelection(start, end)
                }
              }
            }
            true
          }
        }
      }
    val actionManager = ActionManager.getInstance()
    // Running through ActionManager supplies the AnActionEvent whose data context handleSymbolLink
    // reads, under the place name "Agent".
    actionManager.tryToExecute(action, null, null, "Agent", true)
  }
}

/**
 * Parses a line number from a URL fragment.
 *
 * Supports formats such as:
 * - `#L100` or `#L100-L200` (GitHub style)
 * - `#100` or `#100-200` (simple number style)
 *
 * If a range is provided (e.g., L100-L110), it returns the start line (100).
 *
 * @param fragment The fragment string (without the leading '#').
 * @return The extracted start line number, or -1 if not found or invalid.
 */
fun parseLineFromFragment(fragment: String?): Int {
  return parseLineRangeFromFragment(fragment).first
}

/**
 * Parses a line number range from a URL fragment.
 *
 * Returns a Pair of (startLine, endLine). If only one line is specified, endLine will be null.
 * If no line is specified, returns (-1, null).
 */
fun parseLineRangeFromFragment(fragment: String?): Pair<Int, Int?> {
  if (fragment == null) return -1 to null

  // Regex: ^[lL]?(\d+) - matches "L100" -> 100, "100" -> 100.
  val regex = Regex("^[lL]?(\\d+)(?:-[lL]?(\\d+))?")
  val match = regex.find(fragment) ?: return -1 to null

  // A digit run too large for Int gives null from toIntOrNull and falls back to -1.
  val start = match.groupValues.getOrNull(1)?.toIntOrNull() ?: -1
  // An oversized end value simply becomes null, as if no range had been given.
  val end = match.groupValues.getOrNull(2)?.toIntOrNull()

  return start to end
}

/**
 * Checks if a file is an agent file (e.g. in the agent's file system).
 * File paths using the "trajectory" protocol are considered agent files.
 */
private fun isAgentFile(virtualFile: VirtualFile): Boolean {
  return virtualFile.fileSystem.protocol == "trajectory"
}

private fun isAgentOnly(editorWindow: EditorWindow): Boolean {
  val windowFiles = editorWindow.fileList
  // An empty window does not count as agent-only.
  return windowFiles.isNotEmpty() && windowFiles.all { isAgentFile(it) }
}

fun getLastActiveNonAgentWindow(project: Project): EditorWindow? {
  val fem = FileEditorManagerEx.getInstanceEx(project)
  val femImpl =
    fem as? FileEditorManagerImpl
      ?: run {
        LOG.warn("Couldn't cast ${fem.javaClass.simpleName} to FileEditorManagerImpl")
        return null
      }
  // Takes the first window in the selection history that holds at least one non-agent file.
  return femImpl.selectionHistory.map { it.second as EditorWindow }.firstOrNull { !isAgentOnly(it) }
}

/**
 * Prepares the IDE layout for navigation by choosing a non-agent editor window to open the file in.
 *
 * This ensures that when navigating to a source file while in the Agent tab, the file opens in a designated editor
 * window rather than the Agent-only window.
 */
fun prepareWindowForNavigation(project: Project, virtualFile: VirtualFile) {
  val fem = FileEditorManagerEx.getInstanceEx(project)
  val currentWindow = fem.currentWindow ?: return
  if (!isAgentOnly(currentWindow)) {
    // We are already in a non-agent window, so we don't need to prepare.
    return
  }

  val lastActive = getLastActiveNonAgentWindow(project)
  val windows = fem.windows

  // Use the last active non-agent window if it still exists, otherwise find any non-agent window.
  var targetWindow: EditorWindow? =
    if (lastActive != null && windows.contains(lastActive)) {
      lastActive
    } else {
      // As a last resort another agent-only window is accepted rather than splitting.
      windows.firstOrNull { it != currentWindow && !isAgentOnly(it) }
        ?: windows.firstOrNull { it != currentWindow }
    }

  // Without another window, split the agent window and open the file with focus in the new split.
  if (targetWindow != null) {
    fem.openFile(virtualFile, targetWindow, FileEditorOpenOptions().withRequestFocus(true))
  } else {
    currentWindow.split(1, true, virtualFile, true)
  }
}

fun getDisplayFileName(filePath: String, project: Project): String {
  fun getSimpleName(path: String): String = FileUtil.toSystemIndependentName(path).removeSuffix("/").substringAfterLast('/')

  // Artifact files show only their last path segment, without a VFS lookup;
  // "/tmp/x/plan.artifact.md" gives "plan.artifact.md".
  if (filePath.endsWith(".artifact.md")) {
    return getSimpleName(filePath)
  }

  // The VFS lookup and the unique-path computation run inside a read action.
  return runReadAction {
    val virtualFile = findVirtualFile(filePath) ?: return@runReadAction getSimpleName(filePath)
    getDisplayFileName(virtualFile, project)
  }
}

fun getDisplayFileName(virtualFile: VirtualFile, project: Project): String {
  if (virtualFile.name.endsWith(".artifact.md")) {
    return virtualFile.name
  }
  return UniqueVFilePathBuilder.getInstance().getUniqueVirtualFilePath(project, virtualFile, UniversalSearchScope(project))
}

/**
 * Returns the project-relative path of the file, falling back to the full path if not in the project.
 */
fun VirtualFile.projectRelativePath(project: Project): String {
  val absolutePath = this.path
  val projectPath = project.basePath
  // A plain prefix match is not enough, so the separator check below keeps "/home/p2/x" from
  // counting as inside "/home/p". With that base, "/home/p/src/A.kt" gives "src/A.kt".
  if (projectPath != null && absolutePath.startsWith(projectPath)) {
    // A file whose path equals the base path keeps its absolute path.
    if (absolutePath.length == projectPath.length) return absolutePath
    if (projectPath.endsWith('/') || projectPath.endsWith('\\')) {
      return absolutePath.substring(projectPath.length)
    }
    val suffix = absolutePath[projectPath.length]
    if (suffix == '/' || suffix == '\\') {
      return absolutePath.substring(projectPath.length + 1)
    }
  }
  val projectDir = ProjectUtil.guessProjectDir(project)
  if (projectDir != null) {
    val relative = VfsUtilCore.getRelativePath(this, projectDir)
    if (relative != null) return relative
  }
  if (!project.isDisposed) {
    val contentRoot = com.intellij.openapi.application.runReadAction {
      // Disposal is checked again inside the read action, because the project can close between
      // the outer check and acquiring the lock.
      if (!project.isDisposed) com.intellij.openapi.roots.ProjectFileIndex.getInstance(project).getContentRootForFile(this@projectRelativePath)
      else null
    }
    if (contentRoot != null) {
      val contentRootRelative = VfsUtilCore.getRelativePath(this, contentRoot)
      if (contentRootRelative != null) {
        // The content root's own name is prefixed; a file under content root "lib" at
        // "lib/src/A.kt" yields "lib/src/A.kt".
        return "${contentRoot.name}/$contentRootRelative"
      }
    }
  }
  return absolutePath
}

/**
 * Finds a unique file name within this directory, appending a counter to the base name if needed.
 * Ensures the directory exists.
 */
fun Path.getUniqueFile(baseName: String, extension: String = "txt"): Path {
  // Accepts both "txt" and ".txt".
  val cleanedExtension = extension.removePrefix(".")
  val dir = this
  if (!Files.exists(dir)) {
    Files.createDirectories(dir)
  }
  var file = dir.resolve("$baseName.$cleanedExtension")
  // The numbering starts at 2 with no separator: "log.txt", then "log2.txt", then "log3.txt".
  var counter = 2
  while (Files.exists(file)) {
    file = dir.resolve("$baseName${counter++}.$cleanedExtension")
  }
  return file
}

/**
 * Writes a list of objects as JSONL lines to the given path.
 * The objects will be serialized as JSON without any pretty printing.
 */
fun Path.writeJsonl(list: List<Any>) {
  val gson = Gson()
  // bufferedWriter with default options truncates an existing file, and each object is written on
  // its own line using the platform line separator.
  this.bufferedWriter(Charsets.UTF_8).use { writer ->
    list.forEach { obj ->
      val line = gson.toJson(obj)
      writer.write(line)
      writer.newLine()
    }
  }
}

/**
 * Resolves a relative or absolute directory argument into a [File], never throwing.
 *
 * - Blank or `"(root)"` (after trimming) → project base-dir, or `null` if the base path is unavailable.
 * - Absolute path → resolved as-is.
 * - Relative path → resolved against the project base path.
 * - Result that happens to be a file is silently promoted to its parent directory.
 */
fun Project.resolveWorkDir(dirArg: String): File? {
  val projectBase: File? = basePath?.let { File(it) }
  val trimmed = dirArg.trim()
  val candidate: File? = when {
    trimmed.isEmpty() || trimmed == "(root)" -> projectBase
    // An absolute argument wins even when a project base path exists.
    File(trimmed).isAbsolute -> File(trimmed)
    projectBase != null -> File(projectBase, trimmed)
    else -> File(trimmed)
  }
  // Only an existing regular file is replaced by its parent; paths that do not exist are returned
  // unchanged.
  return if (candidate != null && candidate.isFile) candidate.parentFile else candidate
}

/**
 * Handles navigation for symbols like classes, methods, and fields.
 *
 * Resolves the symbol using [LinkSymbolProvider] and navigates to it. If multiple symbols are found, it shows a popup
 * list.
 *
 * @param project The current project.
 * @param e The ActionEvent, used to find the editor context.
 * @param symbol The symbol string to resolve (e.g. fully qualified name).
 * @param type The expected type of the symbol.
 * @return true, since the symbol is resolved asynchronously.
 */
private fun handleSymbolLink(project: Project, e: AnActionEvent, symbol: String, type: SymbolType): Boolean {
  // Editor, input event and agent-tab state are captured before the background task, because they
  // describe the moment of the click.
  val editor = e.getData(CommonDataKeys.EDITOR)
  val inputEvent = e.inputEvent
  val fileEditorManager = FileEditorManagerEx.getInstanceEx(project)
  val currentFile = fileEditorManager.focusedEditor?.file
  val isAgentTab = currentFile != null && currentFile.let { isAgentFile(it) }
  val popupTitle = "Choose Symbol"
  ProgressManager.getInstance().run(
    object : Task.Backgroundable(project, "Resolving symbol...") {
      override fun run(indicator: ProgressIndicator) {
        // Symbol lookup runs under a read action on the background thread; navigation and popups
        // are then posted to the EDT.
        val foundSymbols = runReadActionBlocking { LinkSymbolProvider.getSymbols(project, symbol, true, type) }
        ApplicationManager.getApplication().invokeLater {
          // The project may have been closed while the symbol was being resolved.
          if (project.isDisposed) return@invokeLater
          // PSI elements can be invalidated between the read action and this EDT callback, so only
          // still-valid ones are kept.
          val validSymbols = foundSymbols.filter { it.isValid }
          if (validSymbols.isEmpty()) return@invokeLater
          if (validSymbols.size == 1) {
            val resolved = validSymbols[0]
            if (resolved is Navigatable && resolved.canNavigate()) {
              if (isAgentTab) {
                resolved.containingFile?.virtualFile?.let { prepareWindowForNavigation(project, it) }
              }
              resolved.navigate(true)
            }
          } else {
            val navigator = PsiTargetNavigator(validSymbols).title(popupTitle)
            val contextComponent = e.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT) as? JComponent
            val focusHeirance = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner as? JComponent
            // Falls back to the focus owner when the context component is missing or not on
            // screen.
            val validComponent = contextComponent?.takeIf { it.isShowing } ?: focusHeirance?.takeIf { it.isShowing }
            val popupPosition: RelativePoint? =
              when {
                // The popup is placed by the mouse event first, then by the editor caret, then
                // near a showing component, and otherwise left to the platform.
                inputEvent is MouseEvent -> RelativePoint(inputEvent)
                editor != null && !editor.isDisposed -> JBPopupFactory.getInstance().guessBestPopupLocation(editor)
                validComponent != null -> computeComponentPopupLocation(validComponent)
                else -> null
              }
            navigator.navigate(
              popupPosition,
              popupTitle,
              project,
            ) { selected ->
              if (isAgentTab) {
                selected.containingFile?.virtualFile?.let { prepareWindowForNavigation(project, it) }
              }
              (selected as? Navigatable)?.navigate(true)
              true
            }
          }
        }
      }
    }
  )
  return true
}

private fun computeComponentPopupLocation(targetComponent: JComponent): RelativePoint? {
  if (!targetComponent.isShowing) {
    LOG.warn("Target component is not showing, can't compute popup location.")
    return null
  }

  val mousePoint =
    try {
      // Pointer info can be null or throw, for example in a headless environment; both cases skip
      // to the fixed fallback position.
      MouseInfo.getPointerInfo()?.location
    } catch (e: Exception) {
      LOG.warn("Failed to get mouse pointer info.", e)
      null
    }

  mousePoint?.let {
    val componentPoint = Point(it)
    // Converts the screen coordinates into the component's coordinate space before the visibility
    // test.
    SwingUtilities.convertPointFromScreen(componentPoint, targetComponent)
    if (targetComponent.visibleRect.contains(componentPoint)) {
      return RelativePoint(targetComponent, componentPoint)
    }
  }

  // Fallback: if mouse is outside the component, position the popup
  // at the top-left of the component with a small offset.
  return RelativePoint(targetComponent, Point(16, 16))
}

/**
 * Prefix for file paths that point to symbols of unknown type.
 */
const val SYMBOL_URL_PREFIX = "file://symbol://"

/**
 * Prefix for file paths that point to classes.
 */
const val CLASS_URL_PREFIX = "file://class://"

/**
 * Prefix for file paths that point to methods.
 */
const val METHOD_URL_PREFIX = "file://method://"

/**
 * Prefix for file paths that point to fields.
 */
const val FIELD_URL_PREFIX = "file://field://"

/**
 * Prefix for file paths that point to settings pages (settings://).
 */
const val SETTINGS_URL_PREFIX = "settings://"
