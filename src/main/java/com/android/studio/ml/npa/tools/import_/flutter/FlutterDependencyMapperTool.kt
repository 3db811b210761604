/*
 * Reads a Flutter pubspec.yaml, collects the package names in its dependency sections, and looks
 * each one up in a JSON mapping resource bundled on the classpath to produce Android Gradle
 * coordinates and advice text. For each mapped Android dependency, an alias is taken from the
 * mapping or generated, then checked against the target project's version catalog. A catalog hit
 * supplies the version in place of the mapping's minimum version. Packages with no mapping only
 * add a suggestion. The handler returns either a plain "Error:" string or the JSON-encoded result,
 * and both are sent as a success response.
 */
package com.android.studio.ml.npa.tools.import_.flutter

import com.android.studio.ml.npa.tools.import_.common.VersionCatalogInfo
import com.android.studio.ml.npa.tools.import_.common.VersionCatalogReader
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.tools.Response
import java.io.File
import java.io.InputStreamReader
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@ToolDescription(
  summary = "Analyzes pubspec.yaml and returns the equivalent native Android Gradle dependencies and architectural mappings.",
  description = "Reads the source pubspec.yaml, maps Dart/Flutter packages to recommended Android dependencies, looks up target project Version Catalog, and reports structured dependency coordinates and architectural suggestions.",
  examples = [],
)
@ToolResult(description = "JSON structure with gradle dependencies and architectural suggestions.")
class FlutterDependencyMapperTool : Tool<FlutterDependencyMapperTool.Args> {

  override val name: String = "map_flutter_dependencies"

  override val serializationId: String = "SimplePayload_FlutterDependencyMapperTool_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  /**
   * targetProjectPath defaults to an empty string and is passed unchanged to
   * VersionCatalogReader.load, with no trimming or existence check here.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute file path to pubspec.yaml in source project.")
    val sourcePubspecYamlPath: String,
    @ToolArgument(description = "Optional absolute directory path to target Android Studio project.")
    val targetProjectPath: String = "",
  )

  /**
   * detectedFlutterDependencies keeps first-seen file order, because the set built by
   * extractDependenciesFromPubspecYaml is a mutableSetOf, which preserves insertion order.
   */
  @Serializable
  private data class ResultPayload(
    val sourcePubspecYamlPath: String,
    val detectedFlutterDependencies: List<String>,
    val recommendedAndroidDependencies: List<AndroidDependency>,
    val architecturalSuggestions: List<String>,
  )

  /**
   * version is the catalog's version when an alias matched, otherwise the mapping's
   * minimumVersion, so it can be null. inVersionCatalog is true only when
   * VersionCatalogReader.getAlias returned a match.
   */
  @Serializable
  private data class AndroidDependency(
    val group: String,
    val artifact: String,
    val version: String? = null,
    val versionCatalogAlias: String? = null,
    val inVersionCatalog: Boolean = false,
    val sourcePackage: String,
  )

  private data class PackageMapping(
    val androidDependencies: List<RawAndroidDep>,
    val suggestion: String? = null,
  )

  /**
   * group and artifact become empty strings when the mapping entry omits them, while catalogAlias
   * and minimumVersion stay null.
   */
  private data class RawAndroidDep(
    val group: String,
    val artifact: String,
    val catalogAlias: String? = null,
    val minimumVersion: String? = null,
  )

  /**
   * Even the error strings from mapDependencies are wrapped in Response.success, so callers must
   * inspect the text to detect failure.
   */
  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ToolHandler { step, _ -> step.setResponse(Response.success(mapDependencies(args))) }

  private fun mapDependencies(payload: Args): String {
    val path = payload.sourcePubspecYamlPath.trim()
    // The trimmed path is used both for the file lookup and as sourcePubspecYamlPath in the
    // result.
    if (path.isBlank()) {
      return "Error: sourcePubspecYamlPath parameter is required."
    }
    val sourceFile = File(path)
    // A directory at the path is rejected the same way as a missing file.
    if (!sourceFile.exists() || !sourceFile.isFile) {
      return "Error: pubspec.yaml not found at $path."
    }

    val content = sourceFile.readText()
    val detectedPackages = extractDependenciesFromPubspecYaml(content)

    // The mapping resource is re-read on every call. If it is absent, the map is empty and every
    // detected package falls into the no-mapping branch.
    val mappings = loadMappings()
    val versionCatalog = loadVersionCatalog(payload.targetProjectPath)

    val recommendedList = mutableListOf<AndroidDependency>()
    val suggestions = mutableListOf<String>()

    for (sourcePkg in detectedPackages) {
      val mapping = mappings[sourcePkg]
      if (mapping != null) {
        if (mapping.suggestion != null) {
          suggestions.add("- For '$sourcePkg': ${mapping.suggestion}")
        }
        for (raw in mapping.androidDependencies) {
          // If catalogAlias is null, an alias is generated from the catalog, group and artifact.
          // If that also yields null, catalogMatch is null, the version falls back to
          // minimumVersion, and versionCatalogAlias stays null.
          val alias = raw.catalogAlias ?: VersionCatalogReader.generateBestAlias(versionCatalog, raw.group, raw.artifact)
          val catalogMatch = alias?.let { VersionCatalogReader.getAlias(versionCatalog, it) }
          recommendedList.add(
            AndroidDependency(
              group = raw.group,
              artifact = raw.artifact,
              version = catalogMatch?.version ?: raw.minimumVersion,
              versionCatalogAlias = catalogMatch?.alias ?: alias,
              inVersionCatalog = catalogMatch != null,
              sourcePackage = sourcePkg,
            )
          )
        }
      } else {
        // Exactly one suggestion line is added per unmapped package.
        suggestions.add(
          "- Package '$sourcePkg' has no explicit mapping. Please search Pub.dev to find native Kotlin/Android equivalents."
        )
      }
    }

    return Json.encodeToString(
      ResultPayload.serializer(),
      ResultPayload(
        sourcePubspecYamlPath = path,
        detectedFlutterDependencies = detectedPackages.toList(),
        recommendedAndroidDependencies = recommendedList,
        architecturalSuggestions = suggestions,
      )
    )
  }

  /**
   * Scans the file line by line instead of parsing YAML, so only entries matching the indentation
   * pattern below are recognised.
   */
  private fun extractDependenciesFromPubspecYaml(content: String): Set<String> {
    val detected = mutableSetOf<String>()
    var inDepSection = false
    // These keys appear as children of a dependency entry, or as the flutter SDK entry itself,
    // rather than as package names, so they are dropped when nested deeper than the entry level.
    // The flutter SDK entry is dropped at any level.
    val reservedKeys = setOf("flutter", "sdk", "path", "url", "git", "ref", "version", "hosted")

    content.lines().forEach { rawLine ->
      val trimmed = rawLine.trim()
      // The header is matched on the trimmed line, so an indented dependencies: key also opens a
      // section.
      if (
        trimmed.startsWith("dependencies:") ||
          trimmed.startsWith("dev_dependencies:")
      ) {
        inDepSection = true
      } else if (inDepSection) {
        val isIndented = rawLine.startsWith(" ") || rawLine.startsWith("\t")
        val isComment = trimmed.startsWith("#")
        if (trimmed.isEmpty() || isComment) {
          // Keep in section
        } else if (!isIndented) {
          // Any non-blank, non-comment line starting at column 0, such as a top-level flutter:
          // block, ends the section.
          inDepSection = false
        } else {
          // Requires 2 to 4 leading whitespace characters before the name. A line indented 6
          // spaces fails, because the fifth character is a space, not a name character, so deeper
          // keys are never seen. A tab counts as one character.
          val indentPattern = "^\\s{2,4}([a-zA-Z0-9_]+):".toRegex()
          val match = indentPattern.find(rawLine)
          if (match != null) {
            val pkgName = match.groupValues[1]
            // Example: "  http: ^1.0.0" has indent 2, is not nested, and is added. "    sdk:
            // flutter" has indent 4, is nested, and is dropped as reserved. "  path: ^1.8.0" at
            // indent 2 is kept as a real package.
            val isNested = rawLine.length - rawLine.trimStart().length > 2
            if (pkgName != "flutter" && !(isNested && reservedKeys.contains(pkgName))) {
              detected.add(pkgName)
            }
          }
        }
      }
    }
    return detected
  }

  private fun loadMappings(): Map<String, PackageMapping> {
    val stream =
      FlutterDependencyMapperTool::class.java.classLoader.getResourceAsStream(RESOURCE_PATH)
        ?: return emptyMap()
    return InputStreamReader(stream).use { reader ->
      val jsonText = reader.readText()
      // The resource is expected to be an object whose "mappings" array holds objects with
      // sourcePackage, an optional suggestion and an optional androidDependencies array.
      val jsonObj = Json.parseToJsonElement(jsonText).jsonObject
      val mappingsArray = jsonObj["mappings"]?.jsonArray ?: return@use emptyMap()

      val result = mutableMapOf<String, PackageMapping>()
      mappingsArray.forEach { elem ->
        val objItem = elem.jsonObject
        // Entries without sourcePackage are skipped silently.
        val sourcePkg = objItem["sourcePackage"]?.jsonPrimitive?.content ?: return@forEach
        val suggestionText = objItem["suggestion"]?.jsonPrimitive?.content

        val depsArray = objItem["androidDependencies"]?.jsonArray ?: JsonArray(emptyList())
        val depsList =
          depsArray.map { depElem ->
            val depObj = depElem.jsonObject
            RawAndroidDep(
              group = depObj["group"]?.jsonPrimitive?.content ?: "",
              artifact = depObj["artifact"]?.jsonPrimitive?.content ?: "",
              catalogAlias = depObj["catalogAlias"]?.jsonPrimitive?.content,
              minimumVersion = depObj["minimumVersion"]?.jsonPrimitive?.content,
            )
          }

        // If two entries share a sourcePackage, the later one overwrites the earlier.
        result[sourcePkg] = PackageMapping(androidDependencies = depsList, suggestion = suggestionText)
      }
      result
    }
  }

  private fun loadVersionCatalog(targetPath: String): VersionCatalogInfo {
    return VersionCatalogReader.load(targetPath)
  }

  companion object {
    /**
     * Resolved by the class loader from the classpath root, so no leading slash is used.
     */
    private const val RESOURCE_PATH = "flutter_dependencies_mapping.json"
  }
}
