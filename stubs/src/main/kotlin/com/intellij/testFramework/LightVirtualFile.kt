// Stand-in for the IDE platform's LightVirtualFile: a file held in memory.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

open class LightVirtualFile(override val name: String, private val type: FileType?, private val content: CharSequence) : VirtualFile() {
  override val path: String
    get() = "/light/$name"
  override val isDirectory = false
  override val parent: VirtualFile? = null
  override val children: Array<VirtualFile>? = null
  override val fileType: FileType
    get() = type ?: super.fileType

  /**
   * The text is always encoded as UTF-8 here, whatever the file's charset, unlike the platform.
   */
  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray()

  override fun delete(requestor: Any?) = Unit
}
