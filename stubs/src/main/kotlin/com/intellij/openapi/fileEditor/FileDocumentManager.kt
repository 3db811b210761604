// Stand-in for the IDE platform's FileDocumentManager: a file's document read from disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

class FileDocumentManager private constructor() {
  fun getDocument(file: VirtualFile): Document? = if (file.isDirectory) null else Document(String(file.contentsToByteArray()))

  /** The stand-in keeps no documents in memory. */
  fun getCachedDocument(file: VirtualFile): Document? = null

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}
