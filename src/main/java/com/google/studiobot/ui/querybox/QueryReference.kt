package com.google.studiobot.ui.querybox

import com.google.studiobot.datamodel.data.MimeType
import java.nio.file.Path
import kotlin.io.path.name
import org.jetbrains.jewel.ui.icon.IconKey

/** Something the user's query refers to, shown as a chip in the query box. */
interface QueryReference {
  val category: Category
  /** The full name, e.g. a path. */
  val detailedName: String
  /** The name on the chip. */
  val shortName: String

  enum class Category {
    FILES,
    FOLDERS,
    CODE,
    PREVIEW,
    SUGGESTIONS,
    CODE_SNIPPET,
  }
}

data class FileReference(
  val path: Path,
  val systemDependentName: String,
  override val category: QueryReference.Category,
  override val detailedName: String,
  val icon: IconKey?,
  val mimeType: MimeType?,
) : QueryReference {
  override val shortName: String
    get() = path.name
}

/** Lines of a file, from [startLine] (0-based). */
data class CodeSnippetReference(val path: String, val startLine: Int) : QueryReference {
  override val category = QueryReference.Category.CODE_SNIPPET
  override val detailedName = "$path:${startLine + 1}"
  override val shortName = "${path.substringAfterLast('/')}:${startLine + 1}"
}
