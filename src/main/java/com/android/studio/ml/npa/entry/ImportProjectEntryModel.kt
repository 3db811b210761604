/*
 * Holds the Compose state of the project-import entry page and the choices it offers.
 * SourceProfile identifies the source platform by files at the chosen root and reads its name and
 * app id from them. detectProfile applies a detection result to the page's model only while the
 * same folder is still selected. findSkillDirectories finds user skill folders, and
 * TipsAndTricksBanner shows a dismissible tip.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.npa.import_.AgentExtensions
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlinx.coroutines.Job
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text

/** What the import entry's page shows and the user chose. */
class ImportProjectEntryModel {
  /**
   * detectProfile compares this path with the path it detected for, and drops results that are out
   * of date.
   */
  var selectedPath by mutableStateOf<String?>(null)
  /**
   * Null while nothing is detected or when no profile matches the folder.
   */
  var sourceProfile by mutableStateOf<SourceProfile?>(null)
  /**
   * detectProfile resets this to the detected profile's first supported target.
   */
  var targetProfile by mutableStateOf(TargetProfile.ANDROID)
  var isFolderEmpty by mutableStateOf(false)
  /**
   * detectProfile sets this back to false when it applies a result.
   */
  var isDetectingProfile by mutableStateOf(false)
  /**
   * A plain field rather than Compose state, so changing it does not recompose the page.
   */
  var detectionJob: Job? = null
  var interactivityMode by mutableStateOf(InteractivityMode.AUTONOMOUS)
  var validationStrategy by mutableStateOf(ValidationStrategy.BUILD_AND_RUN)
  var selectedModel by mutableStateOf<ModelApi?>(null)
  val customInstructionsState = TextFieldState()
  val imageAttachments = mutableStateListOf<ImageAttachment>()
  val userSkillDirectories = mutableStateListOf<UserSkillAttachment>()
  /**
   * Starts true and can only be turned off, through tipDismissed.
   */
  var isShowingTip by mutableStateOf(true)
    private set

  fun tipDismissed() {
    isShowingTip = false
  }
}

enum class InteractivityMode(val displayName: String, val description: String) {
  AUTONOMOUS("Autonomous", "The agent ports the whole project on its own and asks only when it is blocked."),
  GUIDED("Guided", "The agent stops after each part of the plan for your feedback and asks about design choices."),
}

enum class ValidationStrategy(val displayName: String, val description: String) {
  BUILD_ONLY("Build", "The migrated project must build without errors."),
  BUILD_AND_RUN("Build and run", "The migrated app must build, run on a device without crashes and pass the feature spec's user journeys."),
}

/** What the import can produce. */
enum class TargetProfile(val displayName: String, val shortDisplayName: String, val description: String, val templateName: String, val projectType: String) {
  ANDROID("Android app (Jetpack Compose)", "Android", "A single-module Android app written in Kotlin with Jetpack Compose.", "Empty Activity", "android"),
  KMP("Kotlin Multiplatform app", "Kotlin Multiplatform", "Shared Kotlin code with an Android app and Compose Multiplatform UI.", "Kotlin Multiplatform", "kmp"),
}

/** A platform the import reads, found by the files at the root of its project. */
enum class SourceProfile(
  val displayName: String,
  val frameworkNames: String,
  val rootSkillName: String,
  val projectType: String,
  val supportedTargetProfiles: List<TargetProfile>,
  val sourceAnalysisExtensions: AgentExtensions?,
  val coderExtensions: AgentExtensions?,
  val criticExtensions: AgentExtensions? = null,
) {
  /**
   * Supports both targets; ANDROID comes first, so it is the target detectProfile picks. Flutter
   * has dependency-mapping extensions for source analysis and for the coder, and no critic
   * extension.
   */
  FLUTTER(
    "Flutter",
    "Flutter widgets and Dart packages",
    "flutter-to-android",
    "flutter",
    listOf(TargetProfile.ANDROID, TargetProfile.KMP),
    AgentExtensions("Call `map_flutter_dependencies` on the source pubspec.yaml and list the mapped Android dependencies in the feature specification.", setOf(ToolSetId.MAP_FLUTTER_DEPENDENCIES)),
    AgentExtensions("Add the Android dependencies the feature specification maps from pubspec.yaml to the version catalog.", setOf(ToolSetId.MAP_FLUTTER_DEPENDENCIES)),
  ) {
    // Matches when a pubspec.yaml file sits at the root.
    override fun matches(root: File) = File(root, "pubspec.yaml").isFile

    // Reads pubspec.yaml, so the file must exist. The first line starting with "name:" gives the
    // name, e.g. "name: my_app" gives "my_app"; without such a line the result is null.
    override fun extractProjectName(root: VirtualFile) =
      File(root.path, "pubspec.yaml").readLines().firstOrNull { it.startsWith("name:") }?.substringAfter(':')?.trim()
  },
  /**
   * Supports only the Android target and has no source-analysis extension.
   */
  REACT_NATIVE(
    "React Native",
    "React Native components and JavaScript libraries",
    "react-native-to-android",
    "react-native",
    listOf(TargetProfile.ANDROID),
    null,
    AgentExtensions("Migrate the localized strings and images first with `migrate_react_native_assets` (source: the source folder, target: app/src/main/res).", setOf(ToolSetId.MIGRATE_REACT_NATIVE_ASSETS)),
  ) {
    // Matches when package.json contains the quoted text "react-native" anywhere, e.g. as a
    // dependency key.
    override fun matches(root: File) = File(root, "package.json").let { it.isFile && it.readText().contains("\"react-native\"") }

    // Takes the first "name" key found anywhere in package.json, e.g. "name": "MyApp" gives MyApp.
    override fun extractProjectName(root: VirtualFile) =
      Regex("\"name\"\\s*:\\s*\"([^\"]+)\"").find(File(root.path, "package.json").readText())?.groupValues?.get(1)
  };

  abstract fun matches(root: File): Boolean

  abstract fun extractProjectName(root: VirtualFile): String?

  /** The application id of the project's own Android app, when it has one. */
  fun extractPackageName(root: VirtualFile): String? =
    listOf("android/app/build.gradle", "android/app/build.gradle.kts").map { File(root.path, it) }.firstOrNull { it.isFile }?.let { gradle ->
      Regex("applicationId\\s*=?\\s*[\"']([\\w.]+)[\"']").find(gradle.readText())?.groupValues?.get(1)
    }
}

/** Finds the profile of the folder [file] at [path]; a result for a folder no longer chosen is dropped. */
internal fun detectProfile(file: VirtualFile, path: String, entry: ImportProjectEntry) {
  val root = File(file.path)
  // Profiles are tried in declaration order and the first match wins, so a folder with both a
  // pubspec.yaml and a React Native package.json counts as FLUTTER.
  val profile = SourceProfile.entries.firstOrNull { it.matches(root) }
  val model = entry.uiModel
  // Detection reads files before this check, so a folder chosen in the meantime makes this result
  // obsolete.
  if (model.selectedPath != path) return
  // A null result clears any profile left from an earlier folder.
  model.sourceProfile = profile
  // Without a match, the previous target stays selected.
  profile?.let { model.targetProfile = it.supportedTargetProfiles.first() }
  // list() returns null for a non-directory or on an I/O error, and that is treated as empty too.
  model.isFolderEmpty = root.list().isNullOrEmpty()
  model.isDetectingProfile = false
}

/**
 * Joins the display names with "or" before the last one: two names give "Flutter or React Native",
 * three give "A, B or C", one is returned alone and none gives "".
 */
internal fun getSupportedSourceProfilesText(): String =
  SourceProfile.entries.map { it.displayName }.let { names -> if (names.size < 2) names.joinToString() else names.dropLast(1).joinToString() + " or " + names.last() }

/**
 * The folder-selection hint, built from the supported profile names.
 */
internal fun getProjectSelectionPromptText(): String =
  "Select the root folder of the ${getSupportedSourceProfilesText()} project to migrate. A new Android project is created and the agent ports the app into it."

/** A chosen directory and the skill folders (each with a SKILL.md) found in it. */
data class UserSkillAttachment(val directory: File, val skills: List<File>)

/** The skill folders in [dir]: [dir] itself or its sub-folders, up to two levels down, that hold a SKILL.md. */
internal fun findSkillDirectories(dir: File): List<File> =
  dir.walkTopDown().maxDepth(3).filter { it.isFile && it.name == "SKILL.md" }.map { it.parentFile }.distinct().toList()

@Composable
internal fun TipsAndTricksBanner(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
  Row(
    modifier.background(JewelTheme.globalColors.panelBackground, RoundedCornerShape(4.dp)).padding(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) lets the text take the rest of the row, so the close button stays at the end.
    Text(
      "Tip: attach screenshots of the original app so the agent can match its look, and skills that describe your own libraries.",
      modifier = Modifier.weight(1f),
    )
    // The close button calls onDismiss; hiding the banner is left to the caller, e.g. through
    // tipDismissed.
    IconButton(onClick = onDismiss, content = CloseIconLambda.lambda)
  }
}
