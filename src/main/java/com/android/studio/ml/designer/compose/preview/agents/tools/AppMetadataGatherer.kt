/*
 * Walks the project tree on the IO dispatcher, skipping the folders in SKIPPED, and scans resource
 * value files, manifests and Kotlin or Java sources with regexes to build an AppMetadata.
 * toPromptFormat then turns that metadata into labeled lines for a prompt.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the migration manager learns of the app: themes, layout qualifiers, activities and fragments, Compose use. */
object AppMetadataGatherer {
  class AppMetadata(
    val themes: List<String>,
    val layoutQualifiers: List<String>,
    val activities: List<String>,
    val fragments: List<String>,
    val composeFiles: Int,
  ) {
    /**
     * Each list is comma-joined, or shown as "none" when it is empty; e.g. the themes [Theme.App,
     * Theme.App.Dark] give "Themes: Theme.App, Theme.App.Dark".
     */
    fun toPromptFormat(): String =
      """
      Themes: ${themes.joinToString().ifEmpty { "none" }}
      Layout qualifiers: ${layoutQualifiers.joinToString().ifEmpty { "none" }}
      Activities: ${activities.joinToString().ifEmpty { "none" }}
      Fragments: ${fragments.joinToString().ifEmpty { "none" }}
      Kotlin files with @Composable functions: $composeFiles
      """
        .trimIndent()
  }

  /**
   * A file is dropped when any folder on its path below the root has one of these names, e.g.
   * app/build/tmp/x.xml.
   */
  private val SKIPPED = setOf("build", ".git", ".gradle", ".idea")

  suspend fun gather(project: Project): AppMetadata = withContext(Dispatchers.IO) {
    // Without a base path, the result has empty lists and a zero count.
    val root = Path.of(project.basePath ?: return@withContext AppMetadata(emptyList(), emptyList(), emptyList(), emptyList(), 0))
    // The stream is closed by use, so the matching files are collected into a list before it
    // closes.
    val files =
      Files.walk(root).use { paths ->
        paths.filter { p -> Files.isRegularFile(p) && root.relativize(p).none { it.name in SKIPPED } }.toList()
      }
    // Takes group 1 of every match in every text and removes duplicates, keeping first-seen order.
    fun names(pattern: Regex, texts: List<String>) = texts.flatMap { t -> pattern.findAll(t).map { it.groupValues[1] } }.distinct()
    // Any folder starting with "values" counts, so values-night and values-v21 are read as well.
    val values = files.filter { it.parent?.name?.startsWith("values") == true && it.extension == "xml" }.map { it.readText() }
    val manifests = files.filter { it.name == "AndroidManifest.xml" }.map { it.readText() }
    val sources = files.filter { it.extension == "kt" || it.extension == "java" }
    // Only styles whose name starts with Theme are kept. A layout-land folder gives "land", and a
    // plain layout folder gives nothing. Fragments are source files containing ": Fragment(",
    // named without their extension, and composeFiles counts the .kt files whose text contains
    // @Composable.
    AppMetadata(
      themes = names(Regex("<style\\s+name=\"(Theme[^\"]*)\""), values),
      layoutQualifiers = files.mapNotNull { it.parent?.name }.filter { it.startsWith("layout-") }.map { it.removePrefix("layout-") }.distinct(),
      activities = names(Regex("<activity[^>]*android:name=\"([^\"]+)\""), manifests),
      fragments = sources.filter { it.readText().contains(Regex(":\\s*(androidx\\.fragment\\.app\\.)?Fragment\\(")) }.map { it.name.substringBeforeLast('.') },
      composeFiles = sources.count { it.extension == "kt" && it.readText().contains("@Composable") },
    )
  }
}
