// Stand-in for the IDE platform's VirtualFileManager, VfsUtil/VfsUtilCore, JarFileSystem and async file listeners.
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.roots.ContentIterator
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** A change of [file] made through the stand-in's files (created, copied or deleted). */
class VFileEvent(val file: VirtualFile?, val path: String)

fun interface AsyncFileListener {
  fun prepareChange(events: List<VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun afterVfsChange() = Unit
  }
}

class VirtualFileManager private constructor() {
  private val listeners = CopyOnWriteArrayList<AsyncFileListener>()

  fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  fun refreshAndFindFileByNioPath(path: Path): VirtualFile? = findFileByNioPath(path)

  /** `file://` and `jar://` URLs. */
  fun findFileByUrl(url: String): VirtualFile? =
    when {
      url.startsWith("file://") -> LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://"))
      url.startsWith("jar://") -> JarFileSystem.getInstance().findFileByPath(url.removePrefix("jar://"))
      else -> null
    }

  /** The listener stays until the stand-in exits. */
  fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: Disposable) {
    listeners += listener
  }

  /** Tells the listeners that [file] changed; called by the stand-in's own file operations. */
  fun fireChanged(file: VirtualFile) {
    val events = listOf(VFileEvent(file, file.path))
    listeners.forEach { it.prepareChange(events)?.afterVfsChange() }
  }

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic fun getInstance(): VirtualFileManager = instance
  }
}

/** Archives are not opened by the stand-in: nothing is found in them. */
class JarFileSystem private constructor() : VirtualFileSystem() {
  override val protocol = "jar"

  override fun findFileByPath(path: String): VirtualFile? = null

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = null

  companion object {
    private val instance = JarFileSystem()

    @JvmStatic fun getInstance(): JarFileSystem = instance
  }
}

object VfsUtilCore {
  /** Visits [root]'s tree depth first; a folder the filter rejects is skipped whole; stops when the iterator says so. */
  @JvmStatic
  fun iterateChildrenRecursively(root: VirtualFile, filter: VirtualFileFilter?, iterator: ContentIterator, vararg options: VirtualFileVisitor.Option): Boolean {
    val limit = options.filterIsInstance<VirtualFileVisitor.LimitOption>().firstOrNull()?.depth ?: Int.MAX_VALUE
    fun visit(file: VirtualFile, depth: Int, skip: Boolean): Boolean {
      if (filter != null && !filter.accept(file)) return true
      if (!skip && !iterator.processFile(file)) return false
      if (file.isDirectory && depth < limit) for (child in file.children.orEmpty()) if (!visit(child, depth + 1, false)) return false
      return true
    }
    return visit(root, 0, VirtualFileVisitor.SKIP_ROOT in options)
  }

  @JvmStatic
  fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? {
    val path = file.toNioPath()
    val root = ancestor.toNioPath()
    return if (path.startsWith(root)) root.relativize(path).joinToString("/") else null
  }

  @JvmStatic fun urlToPath(url: String): String = url.substringAfter("://", url.removePrefix("file:"))
}

object VfsUtil {
  /** Files are read from disk each time here, so there is nothing to refresh. */
  @JvmStatic fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile) {}

  @JvmStatic
  fun getCommonAncestor(files: Collection<VirtualFile>): VirtualFile? {
    val paths = files.map { it.toNioPath() }
    var common = paths.firstOrNull() ?: return null
    while (paths.any { !it.startsWith(common) }) common = common.parent ?: return null
    return LocalFileSystem.getInstance().findFileByNioFile(common)
  }

  @JvmStatic fun findFile(path: Path, refresh: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  @JvmStatic
  fun createDirectoryIfMissing(path: String): VirtualFile? =
    LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(Path.of(path)))

  /** Copies [file] (a folder with everything in it) into [toDir]. */
  @JvmStatic
  fun copy(requestor: Any?, file: VirtualFile, toDir: VirtualFile): VirtualFile {
    val source = file.toNioPath()
    val target = toDir.toNioPath().resolve(source.fileName.toString())
    Files.walk(source).use { paths -> paths.forEach { Files.copy(it, target.resolve(source.relativize(it).toString())) } }
    return LocalVirtualFile(target).also { VirtualFileManager.getInstance().fireChanged(it) }
  }
}
