package com.google.studiobot.ui.querybox.attachments

import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.fromExtension
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.extension

/** An image attached to the user's query. */
sealed interface ImageAttachment {
  val id: String
  val mimeType: MimeType
}

data class ImageFileAttachment(val file: Path, override val mimeType: MimeType, override val id: String = UUID.randomUUID().toString()) :
  ImageAttachment {
  companion object {
    /** The image at [path]; its type comes from its extension, which must be a [SupportedImageTypes] one. */
    fun fromPath(path: Path): ImageFileAttachment {
      val type = MimeType.fromExtension(path.extension)?.takeIf { SupportedImageTypes.isSupportedImageMimeType(it) }
      return ImageFileAttachment(path, type ?: throw IllegalArgumentException("$path is not a supported image"))
    }
  }
}

/** The image types the models accept. */
object SupportedImageTypes {
  val extensions = listOf("png", "jpg", "jpeg", "webp", "gif")

  private val mimeTypes = extensions.mapNotNull { MimeType.fromExtension(it) }.toSet()

  fun isSupportedImageMimeType(mimeType: MimeType): Boolean = mimeType in mimeTypes
}

/** The largest image that can be attached. */
const val MAX_ATTACHMENT_SIZE_MB = 25

fun isTooLargeForAttachment(file: VirtualFile): Boolean = file.length > MAX_ATTACHMENT_SIZE_MB * 1024L * 1024L
