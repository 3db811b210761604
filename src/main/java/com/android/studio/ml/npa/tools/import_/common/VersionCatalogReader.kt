package com.android.studio.ml.npa.tools.import_.common

import java.io.File

/** One library of a version catalog: its alias, coordinates and resolved version. */
data class VersionCatalogEntry(val alias: String, val group: String, val artifact: String, val version: String?)

/** The libraries of a project's `gradle/libs.versions.toml` (none when it has no catalog). */
data class VersionCatalogInfo(val libraries: List<VersionCatalogEntry>)

/** Reads a Gradle version catalog's [libraries] and [versions] tables. */
object VersionCatalogReader {
  /** The catalog of the project at [projectPath]; empty when the path is blank or has no catalog. */
  fun load(projectPath: String): VersionCatalogInfo {
    val file = File(projectPath, "gradle/libs.versions.toml")
    if (projectPath.isBlank() || !file.isFile) return VersionCatalogInfo(emptyList())
    val versions = mutableMapOf<String, String>()
    val libraries = mutableListOf<VersionCatalogEntry>()
    var table = ""
    for (raw in file.readLines()) {
      val line = raw.substringBefore('#').trim()
      if (line.startsWith("[")) table = line.trim('[', ']').trim()
      if (line.startsWith("[") || !line.contains('=')) continue
      val key = line.substringBefore('=').trim().trim('"')
      val value = line.substringAfter('=').trim()
      when (table) {
        "versions" -> versions[key] = value.trim('"')
        "libraries" -> {
          fun field(name: String) = Regex("""\b$name\s*=\s*"([^"]*)"""").find(value)?.groupValues?.get(1)
          val module = field("module") ?: value.takeIf { it.startsWith("\"") }?.trim('"')
          val (group, artifact) = module?.split(':')?.let { it[0] to it[1] } ?: ((field("group") ?: continue) to (field("name") ?: continue))
          val version = field("version.ref")?.let { versions[it] } ?: field("version") ?: module?.split(':')?.getOrNull(2)
          libraries += VersionCatalogEntry(key, group, artifact, version)
        }
      }
    }
    return VersionCatalogInfo(libraries)
  }

  /** The alias the catalog gives [group]:[artifact], else one in the catalog's style (dashes, from the group's last part and the artifact). */
  fun generateBestAlias(catalog: VersionCatalogInfo, group: String, artifact: String): String? =
    catalog.libraries.firstOrNull { it.group == group && it.artifact == artifact }?.alias
      ?: listOf(group.substringAfterLast('.'), artifact).distinct().joinToString("-").lowercase().takeIf { artifact.isNotBlank() }

  /** The catalog's library of [alias] (dashes, dots and underscores alike), or null. */
  fun getAlias(catalog: VersionCatalogInfo, alias: String): VersionCatalogEntry? {
    fun norm(s: String) = s.replace('_', '-').replace('.', '-')
    return catalog.libraries.firstOrNull { norm(it.alias) == norm(alias) }
  }
}
