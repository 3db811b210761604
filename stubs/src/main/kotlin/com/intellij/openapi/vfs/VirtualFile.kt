// Stand-in for the IDE platform's virtual file system: VirtualFile over java.nio files, LocalFileSystem.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.name

abstract class VirtualFile {
  abstract val name: String
  abstract val path: String
  abstract val isDirectory: Boolean
  abstract val parent: VirtualFile?
  abstract val children: Array<VirtualFile>?

  open val extension: String?
    get() = name.substringAfterLast('.', "").ifEmpty { null }

  /** The file's type: the one registered for its extension, else plain text. */
  open val fileType: com.intellij.openapi.fileTypes.FileType
    get() = com.intellij.openapi.fileTypes.fileTypeOf(extension)

  open val nameWithoutExtension: String
    get() = name.substringBeforeLast('.')

  /**
   * Always true in this base class, whereas the platform's VirtualFile leaves validity to each
   * implementation.
   */
  open val isValid: Boolean
    get() = true

  abstract fun contentsToByteArray(): ByteArray

  open val length: Long
    get() = contentsToByteArray().size.toLong()

  abstract fun delete(requestor: Any?)

  open fun exists(): Boolean = isValid

  /** User data is kept by path, so every VirtualFile of one file sees it. */
  fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = key.get(userData[path])

  fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) {
    userData.getOrPut(path) { java.util.concurrent.ConcurrentHashMap() }.let { if (value == null) it.remove(key) else it[key] = value }
  }

  companion object {
    private val userData = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<com.intellij.openapi.util.Key<*>, Any>>()
  }

  /**
   * Every file gets a path built from its path string, whereas the platform's base class throws
   * UnsupportedOperationException for files outside the local file system.
   */
  open fun toNioPath(): Path = Path.of(path)

  open val fileSystem: VirtualFileSystem
    get() = LocalFileSystem.getInstance()

  open val canonicalPath: String?
    get() = path

  open fun findChild(name: String): VirtualFile? = children?.firstOrNull { it.name == name }

  fun findFileByRelativePath(relativePath: String): VirtualFile? =
    relativePath.split('/').filter { it.isNotEmpty() && it != "." }.fold(this as VirtualFile?) { dir, part ->
      if (part == "..") dir?.parent else dir?.findChild(part)
    }

  open fun createChildDirectory(requestor: Any?, name: String): VirtualFile = error("read-only file system")

  override fun toString() = "file://$path"
}

/** A file on disk. */
class LocalVirtualFile(private val file: Path) : VirtualFile() {
  override val name: String = file.name
  override val path: String = file.toString()
  override val isDirectory: Boolean
    get() = file.isDirectory()

  override val isValid: Boolean
    get() = Files.exists(file)

  override val extension: String?
    get() = file.extension.ifEmpty { null }

  override val parent: VirtualFile?
    get() = file.parent?.let { LocalVirtualFile(it) }

  override val children: Array<VirtualFile>?
    get() =
      if (!isDirectory) null
      else Files.list(file).use { s -> s.sorted().map { LocalVirtualFile(it) as VirtualFile }.toList().toTypedArray() }

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)

  override val length: Long
    get() = Files.size(file)

  override fun delete(requestor: Any?) {
    if (isDirectory) file.toFile().deleteRecursively() else Files.delete(file)
    VirtualFileManager.getInstance().fireChanged(this)
  }

  override fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
    LocalVirtualFile(Files.createDirectory(file.resolve(name))).also { VirtualFileManager.getInstance().fireChanged(it) }

  override fun toNioPath(): Path = file

  override fun equals(other: Any?) = other is LocalVirtualFile && other.file == file

  override fun hashCode() = file.hashCode()
}

class LocalFileSystem private constructor() : VirtualFileSystem() {
  override val protocol = "file"

  fun findFileByIoFile(file: java.io.File): VirtualFile? = findFileByNioFile(file.toPath())

  /**
   * Nothing is refreshed here or in the other refreshAndFind methods; they read the disk directly,
   * unlike the platform, which refreshes its virtual file system before the lookup.
   */
  fun refreshAndFindFileByIoFile(file: java.io.File): VirtualFile? = findFileByNioFile(file.toPath())

  fun findFileByNioFile(file: Path): VirtualFile? =
    file.toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let { LocalVirtualFile(it) }

  fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

  override fun findFileByPath(path: String): VirtualFile? =
    runCatching { Path.of(path) }.getOrNull()?.takeIf { it.isAbsolute }?.let { findFileByNioFile(it) }

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  override fun getNioPath(file: VirtualFile): Path? = file.toNioPath()

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}

fun VirtualFile.readText(): String = String(contentsToByteArray(), Charsets.UTF_8)

fun VirtualFile.writeText(text: String) {
  Files.writeString(toNioPath(), text)
}

object VirtualFileUtil {
  @JvmStatic fun readText(file: VirtualFile): String = file.readText()
}
