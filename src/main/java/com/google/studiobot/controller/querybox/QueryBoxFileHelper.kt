package com.google.studiobot.controller.querybox

import com.android.studio.ml.bot.ui.compose.getKeyedIconOrNull
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.fromExtension
import com.google.studiobot.datamodel.data.isText
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.google.studiobot.ui.querybox.attachments.isTooLargeForAttachment
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import java.io.File
import java.io.FileInputStream
import kotlin.io.path.name

/** Utility functions used when interacting with the QueryBox component. */
object QueryBoxFileHelper {
  /**
   * Returns null both when no virtual file exists and when the lookup throws anything, Errors
   * included.
   */
  fun getVirtualFile(file: File): VirtualFile? {
    return try {
      VirtualFileManager.getInstance().findFileByNioPath(file.toPath())
    } catch (_: Throwable) {
      null
    }
  }

  /** Check if the given virtual file is an image file supported as an attachment in QueryBox. */
  suspend fun isSupportedImage(project: Project, virtualFile: VirtualFile): Boolean {
    // The extension is read under a read action. A disposed project yields null, so the check
    // answers false.
    val mimeType = readAction {
      if (project.isDisposed) null else virtualFile.extension?.let { MimeType.fromExtension(it) }
    }
    return mimeType?.let { SupportedImageTypes.isSupportedImageMimeType(it) } ?: false
  }

  /** Check if the given file is an image supported as an attachment in QueryBox. */
  fun isSupportedImageFast(file: File): Boolean {
    // This checks the extension only, with no VFS or read action. An unknown extension gives
    // false.
    return MimeType.fromExtension(file.extension)?.let { SupportedImageTypes.isSupportedImageMimeType(it) }
      ?: false
  }

  /**
   * Check if the given file is a supported text or a directory. It first checks by file extension
   * and then falls back to checking the content for null bytes.
   */
  fun isSupportedTextOrDirectoryFast(file: File): Boolean {
    if (file.isDirectory) return true
    val byExtension = MimeType.fromExtension(file.extension)
    // A known text type returns before any bytes are read.
    if (byExtension != null && byExtension.isText()) return true
    return isTextFile(file)
  }

  /** Check if a file is likely a text file by searching for null bytes in the first 1KB. */
  fun isTextFile(file: File): Boolean {
    if (!file.exists() || !file.canRead()) return false
    try {
      FileInputStream(file).use { fis ->
        val buffer = ByteArray(1024.toLong().coerceAtMost(file.length()).toInt())
        val read = fis.read(buffer)
        // read is -1 at end of stream, so a zero-length file counts as text.
        if (read <= 0) return true // empty file
        // Check for null bytes which are highly indicative of a binary file
        for (i in 0 until read) {
          if (buffer[i] == 0.toByte()) return false
        }
      }
    } catch (e: Exception) {
      // Any failure to open or read the file counts as not text.
      return false
    }
    return true
  }

  /**
   * Converts the given [virtualFile] to [ImageFileAttachment] if the file represents an image of
   * [SupportedImageTypes].
   *
   * @return the image file attachment if the [virtualFile] represents a supported image type.
   *   Returns null if the file type is not supported or if the file can't be read.
   */
  suspend fun toImageAttachmentOrNull(
    project: Project,
    virtualFile: VirtualFile,
    onTooLarge: (String) -> Unit,
  ): ImageFileAttachment? {
    if (!isSupportedImage(project, virtualFile)) return null

    // Check if the file is too large to attach. If it is, notify the user and return null.
    if (isTooLargeForAttachment(virtualFile)) {
      onTooLarge(virtualFile.name)
      return null
    }

    // A failure to convert the path or build the attachment returns null instead of propagating.
    return try {
      val path = virtualFile.toNioPath()
      ImageFileAttachment.fromPath(path)
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Converts a [virtualFile] to [FileReference].
   *
   * @return the [FileReference] reference for the file.
   */
  suspend fun toFileReference(project: Project, virtualFile: VirtualFile): FileReference {
    // Unlike toImageAttachmentOrNull, failures here reach the caller.
    val path = virtualFile.toNioPath()
    val fromIndex = readAction { PsiManager.getInstance(project).findFile(virtualFile) }
    val mimeType = virtualFile.extension?.let { MimeType.fromExtension(it) }
    // icon is null when no PsiFile was found for the file.
    val icon = readAction { fromIndex?.let { getKeyedIconOrNull(it) } }

    return FileReference(
      path = path,
      systemDependentName = path.toString().let { FileUtil.toSystemDependentName(it) },
      category =
        if (virtualFile.isDirectory) QueryReference.Category.FOLDERS
        else QueryReference.Category.FILES,
      detailedName = path.name,
      icon = icon,
      mimeType = mimeType,
    )
  }
}
