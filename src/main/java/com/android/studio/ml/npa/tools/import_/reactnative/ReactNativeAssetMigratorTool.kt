/*
 * Declares the agent tool that exposes asset migration, together with its arguments, its
 * serializer wiring and the helpers that migrateAssets calls. The handler runs the migration on
 * Dispatchers.IO because every step does blocking file work. isStringTranslationFile decides which
 * JSON files count as locale files. convertJsonToAndroidStringsXml parses each of those files and
 * hands the root object to processObject, which recursively flattens nested objects into string
 * resource entries.
 */
package com.android.studio.ml.npa.tools.import_.reactnative

import com.android.studio.ml.npa.tools.import_.common.AndroidResourceMigrationUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Automatically finds, converts, and copies strings, images, and custom fonts from the React Native project to Android resource folders.",
  description = "Migrates localization strings and drawables from the RN source project into standard Android resource directories."
)
@ToolResult(description = "Log of all successfully migrated assets.")
class ReactNativeAssetMigratorTool() : Tool<ReactNativeAssetMigratorTool.Args> {
  override val name: String = "migrate_react_native_assets"
  override val serializationId = "SimplePayload_ReactNativeAssetMigratorTool_v1"

  /**
   * Tool-call arguments are decoded as a SimplePayload wrapping Args.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The blocking migration is moved off the caller's dispatcher; results come back only
        // through the step.
        withContext(Dispatchers.IO) { migrateAssets(args, step) }
      }
    }

  /**
   * Both paths are meant to be absolute, as their argument descriptions state; migrateAssets
   * resolves them directly with File.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the React Native source project root")
    val sourcePath: String,
    @ToolArgument(description = "Absolute path to the destination Android res folder (e.g., app/src/main/res)")
    val targetResPath: String,
  )

  companion object {
    private const val FN_STRINGS_XML = "strings.xml"
    private const val STRINGS_FILE_FALLBACK = "values"

    private const val EXT_JPG = "jpg"
    private const val EXT_JPEG = "jpeg"
    private const val EXT_PNG = "png"
    private const val EXT_WEBP = "webp"
    private const val EXT_SVG = "svg"

    /**
     * These names match directories at any depth, so a folder named build deep inside the sources
     * is skipped as well.
     */
    internal val IGNORED_DIRECTORY_NAMES = setOf("node_modules", ".git", ".expo", "build", "dist", "android", "ios", ".gradle", "out", "bin")

    private val SANITIZE_FILENAME_REGEX = Regex("[^a-zA-Z0-9_]")
  }

  /**
   * The parent folder name is compared in lowercase, so a file in appLocales qualifies through the
   * suffix check; the file must also be under 1,048,576 bytes.
   */
  internal fun isStringTranslationFile(file: File): Boolean {
    val dirName = file.parentFile.name.lowercase()
    val isTranslationDir = dirName in listOf("locales", "translations", "lang", "i18n") || dirName.endsWith("locales")
    return file.length() < 1_048_576 && isTranslationDir // Limit to 1MB
  }

  /**
   * The XML header and the closing tag are always written, so a parse failure or a non-object root
   * yields an empty resources element instead of an exception. The lenient reader accepts some
   * non-strict JSON, such as comments.
   */
  internal fun convertJsonToAndroidStringsXml(jsonFile: File): String {
    val sb = StringBuilder()
    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
    sb.append("<resources>\n")
    try {
      val reader = JsonReader(StringReader(jsonFile.readText()))
      reader.isLenient = true
      val jsonElement = JsonParser.parseReader(reader)
      if (jsonElement.isJsonObject) {
        processObject(sb, jsonElement.asJsonObject)
      }
    } catch (e: Exception) {
      Logger.getInstance(ReactNativeAssetMigratorTool::class.java).error("Failed to parse JSON file ${jsonFile.name}", e)
    }
    sb.append("</resources>")
    return sb.toString()
  }

  /**
   * Nested keys are joined with underscores, so {"home":{"title":"Hi"}} yields home_title. Arrays
   * and JSON nulls are neither objects nor primitives, so they are skipped. Numbers and booleans
   * are emitted through asString. Keys that flatten to the same name, such as a_b and a.b, produce
   * duplicate entries.
   */
  private fun processObject(sb: StringBuilder, obj: JsonObject, prefix: String = "") {
    for ((key, value) in obj.entrySet()) {
      val fullKey = if (prefix.isEmpty()) key else "${prefix}_$key"
      if (value.isJsonObject) {
        processObject(sb, value.asJsonObject, fullKey)
      } else if (value.isJsonPrimitive) {
        val safeKey = AndroidResourceMigrationUtils.sanitizeResourceName(fullKey, "str_")
        val safeValue = AndroidResourceMigrationUtils.escapeXml(value.asString)
        sb.append("    <string name=\"$safeKey\">$safeValue</string>\n")
      }
    }
  }
}
