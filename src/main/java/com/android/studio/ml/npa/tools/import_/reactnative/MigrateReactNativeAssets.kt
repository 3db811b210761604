/*
 * Copies a React Native project's locale JSON files and images into an Android res tree and
 * reports the outcome on the tool-call step. The source tree is walked twice, and each walk skips
 * IGNORED_DIRECTORY_NAMES. The first walk turns each file accepted by isStringTranslationFile into
 * a strings.xml through convertJsonToAndroidStringsXml. The second walk copies raster images into
 * res/drawable and converts SVGs to vector XML, falling back to a raw copy under an assets folder
 * beside res. Per-file failures go into a shared log rather than stopping the run, and that log
 * becomes the success response.
 */
package com.android.studio.ml.npa.tools.import_.reactnative

import com.android.ide.common.vectordrawable.Svg2Vector
import com.android.studio.ml.npa.tools.import_.common.AndroidResourceMigrationUtils
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * The source directory must exist before anything is written; target folders are created only as
 * each pass needs them.
 */
internal fun ReactNativeAssetMigratorTool.migrateAssets(args: ReactNativeAssetMigratorTool.Args, step: MutableToolCallStep) {
    val sourceDir = File(args.sourcePath)
    val targetRes = File(args.targetResPath)

    if (!sourceDir.exists()) {
      step.setResponse(Response.error("Source directory does not exist: ${args.sourcePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
      return
    }

    try {
      val log = StringBuilder()

      // 1. Migrate Localization Strings
      sourceDir.walk()
        .onEnter { it.name !in ReactNativeAssetMigratorTool.IGNORED_DIRECTORY_NAMES } // Skip ignored directories
        .filter { it.name.endsWith(".json") && isStringTranslationFile(it) }
        .forEach { jsonFile ->
          try {
            // The locale comes from the file name, so fr.json maps to values-fr, while en.json and
            // values.json both map to values; a later file with the same name replaces the earlier
            // strings.xml.
            val localeFolderName = jsonFile.nameWithoutExtension
            val targetValuesDir =
              if (localeFolderName != "en" && localeFolderName != "values") {
                File(targetRes, "values-$localeFolderName")
              } else {
                File(targetRes, "values")
              }

            targetValuesDir.mkdirs()

            val targetStringsXml = File(targetValuesDir, "strings.xml")
            // Parse errors are logged inside the converter, which still returns an empty resources
            // document, so this write goes ahead and the file is reported as migrated.
            val xmlContent = convertJsonToAndroidStringsXml(jsonFile)
            targetStringsXml.writeText(xmlContent)
            log.appendLine("Migrated localized strings: ${jsonFile.name} -> ${targetStringsXml.absolutePath}")
          } catch (e: Exception) {
            log.appendLine("Failed to migrate strings file ${jsonFile.name}: ${e.message}")
          }
        }

      // 2. Migrate Image Drawables (SVG -> Vector Drawable Converter)
      val targetDrawable = File(targetRes, "drawable")
      targetDrawable.mkdirs()
      // The assets folder is a sibling of res, so app/src/main/res leads to app/src/main/assets.
      val targetAssets = File(targetRes.parentFile, "assets")

      sourceDir.walk()
        .onEnter { it.name !in ReactNativeAssetMigratorTool.IGNORED_DIRECTORY_NAMES } // Skip ignored directories
        .filter { it.extension.lowercase() in listOf("png", "jpg", "jpeg", "webp", "svg") }
        .forEach { drawableSrc ->
          val fileExt = drawableSrc.extension.lowercase()
          try {
            // Distinct sources that sanitize to the same name share one target, and the later copy
            // overwrites the earlier one.
            val sanitizedName = AndroidResourceMigrationUtils.sanitizeResourceName(drawableSrc.nameWithoutExtension)
            if (fileExt == "svg") {
              val targetVectorXml = File(targetDrawable, "$sanitizedName.xml")
              try {
                // The use block closes the stream before the length check below, so the size read
                // there reflects everything written.
                FileOutputStream(targetVectorXml).use { outputStream ->
                  Svg2Vector.parseSvgToXml(drawableSrc.toPath(), outputStream)
                }
                // A missing or zero-byte result counts as a failed conversion; the file is removed
                // so no empty drawable stays in res.
                if (targetVectorXml.exists() && targetVectorXml.length() > 0L) {
                  log.appendLine("Converted SVG to VectorDrawable XML: ${drawableSrc.name} -> res/drawable/${targetVectorXml.name}")
                } else {
                  if (targetVectorXml.exists()) {
                    targetVectorXml.delete()
                  }
                  val targetAssetCopy = File(targetAssets, "$sanitizedName.$fileExt")
                  targetAssets.mkdirs()
                  drawableSrc.copyTo(targetAssetCopy, overwrite = true)
                  log.appendLine("SVG vector conversion failed; copied raw to assets/${targetAssetCopy.name}")
                }
              } catch (e: CancellationException) {
                // Cancellation is rethrown here rather than being handled as a conversion failure
                // with a raw copy.
                throw e
              } catch (e: Exception) {
                // Any partial vector XML is removed before the raw SVG is copied into assets.
                if (targetVectorXml.exists()) {
                  targetVectorXml.delete()
                }
                val targetAssetCopy = File(targetAssets, "$sanitizedName.$fileExt")
                targetAssets.mkdirs()
                drawableSrc.copyTo(targetAssetCopy, overwrite = true)
                log.appendLine("Failed to convert SVG (${e.message}); copied raw to assets/${targetAssetCopy.name}")
              }
            } else {
              // Raster images keep their extension and go straight into drawable without
              // conversion.
              val targetDrawableCopy = File(targetDrawable, "$sanitizedName.$fileExt")
              drawableSrc.copyTo(targetDrawableCopy, overwrite = true)
              log.appendLine("Copied image: ${drawableSrc.name} -> res/drawable/${targetDrawableCopy.name}")
            }
          } catch (e: Exception) {
            log.appendLine("Failed to process image ${drawableSrc.name}: ${e.message}")
          }
        }
      // An empty log means neither walk matched any file.
      step.setResponse(Response.success(log.toString().ifEmpty { "No assets found to migrate." }))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Only failures that escape the per-file handlers reach this point; they end the whole run
      // with an error response.
      Logger.getInstance(CoroutineScope::class.java)
        .error("Asset migration failed", e)
      step.setResponse(Response.error("Asset migration failed: ${e.message}", ToolExecutionStatus.ERROR_OCCURRED))
    }
  }
