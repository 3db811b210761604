// Stand-in for the IDE platform's FileDocumentManager: one Document per file, read from disk until edited, saved back.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<String, Pair<Document, Path>>()

  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.isValid) return null
    val (document, _) = documents.computeIfAbsent(file.path) { Document(String(file.contentsToByteArray())) to file.toNioPath() }
    // Every call rereads the file into an unmodified document; the platform reloads only when the
    // virtual file system reports a change.
    if (!document.isModified) Files.readString(file.toNioPath()).let { if (it != document.text) document.setTextFromDisk(it) }
    return document
  }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file.path]?.first

  fun saveDocument(document: Document) {
    val path = documents.values.firstOrNull { it.first === document }?.second ?: return
    Files.writeString(path, document.text)
    document.setTextFromDisk(document.text)
  }

  private fun Document.setTextFromDisk(text: String) {
    setText(text)
    isModified = false
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic fun getInstance() = instance
  }
}
