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

  open val nameWithoutExtension: String
    get() = name.substringBeforeLast('.')

  open val isValid: Boolean
    get() = true

  abstract fun contentsToByteArray(): ByteArray

  abstract fun delete(requestor: Any?)

  open fun toNioPath(): Path = Path.of(path)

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

  override fun delete(requestor: Any?) {
    if (isDirectory) file.toFile().deleteRecursively() else Files.delete(file)
  }

  override fun toNioPath(): Path = file

  override fun equals(other: Any?) = other is LocalVirtualFile && other.file == file

  override fun hashCode() = file.hashCode()
}

class LocalFileSystem private constructor() : VirtualFileSystem() {
  fun findFileByNioFile(file: Path): VirtualFile? =
    file.toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let { LocalVirtualFile(it) }

  fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

  override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}
