/*
 * Provides the "Migrate to New Project" entry of the new-project chooser, where the user picks an
 * existing project folder, migration options, optional instructions, images and skill directories,
 * and an AI model. Every choice is stored in the shared `uiModel`. The Compose details panel
 * writes to it, and a background job started from the folder chooser runs `detectProfile` on that
 * state. `onShowing` resets the model each time the entry appears. `onProceeding` then reads it
 * once to fill the `NewProjectModel`: template, application and package names, migration config,
 * model id, attachments and one long agent prompt built from the selected options.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.npw.model.MigrationImportConfig
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.LocalSelectionHandler
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.querybox.showAttachmentTooLargeError
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.querybox.TextAreaImageAttachments
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.google.studiobot.ui.querybox.attachments.isTooLargeForAttachment
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import icons.StudioIconsCompose
import java.io.File
import java.util.Optional
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.jewel.bridge.icon.fromPlatformIcon
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.typography

class ImportProjectEntry : ChooseAndroidProjectEntry {
  /**
   * Single source of UI state for this entry. The details composables read and write it, the
   * detection job receives this entry, and `onProceeding` reads the final values from it.
   */
  val uiModel = ImportProjectEntryModel()

  /**
   * Forward navigation needs both a detected source profile and a chosen model. `derivedStateOf`
   * recomputes only when snapshot state read inside it changes, so these two fields must change
   * through observable state for the Next button to update.
   */
  override val canGoForward: State<Boolean> = derivedStateOf {
    uiModel.sourceProfile != null && uiModel.selectedModel != null
  }

  @Composable
  override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) {
    // The label ends with a Unicode ellipsis, which the list cell shows next to the generic AI
    // action icon.
    ProjectEntryListCell("Migrate to New Project\u2026", StudioIconsCompose.StudioBot.GenericAiAction, isSelected, isFocused)
  }

  @Composable
  override fun AndroidProjectEntryDetails() {
    val scrollState = rememberScrollState()
    // The outer Box supplies the 24dp page margin. The inner Column scrolls, so long option lists
    // stay reachable in a small wizard window.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(24.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      Column(
        modifier = Modifier
          .verticalScroll(scrollState)
          .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // --- Project Repository ---
        GroupHeader("Project Repository")
        Spacer(Modifier.height(16.dp))
        Text(getProjectSelectionPromptText(), color = JewelTheme.globalColors.text.info)
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
          val scope = rememberCoroutineScope()
          // The descriptor flags allow a single folder and nothing else. `chooseFile` returns null
          // when the dialog is cancelled, and in that case the current selection and detection
          // result are left as they were.
          OutlinedButton(
            onClick = {
              val descriptor = FileChooserDescriptor(false, true, false, false, false, false)
                .withTitle("Select Project Folder")
              val file = FileChooser.chooseFile(descriptor, null, null)
              if (file != null) {
                val path = file.path
                uiModel.selectedPath = path

                // Clearing the old profile first disables forward navigation and shows
                // "Detecting…" until detection produces a new result, so a profile from the
                // previous folder is never shown against the new path.
                uiModel.sourceProfile = null
                uiModel.isFolderEmpty = false
                uiModel.isDetectingProfile = true
                // Any detection still running for an earlier folder is cancelled before the new
                // one is launched. This keeps at most one job stored in `detectionJob`.
                uiModel.detectionJob?.cancel()
                // Detection runs on the IO dispatcher because it inspects the chosen folder on
                // disk. The coroutine scope is tied to this composition, so leaving the panel also
                // cancels it.
                uiModel.detectionJob = scope.launch(Dispatchers.IO) {
                  detectProfile(file, path, this@ImportProjectEntry)
                }
              }
            }
          ) {
            Text("Browse...")
          }
          Spacer(Modifier.width(12.dp))
          val path = uiModel.selectedPath
          if (path == null) {
            Text("No folder selected", color = JewelTheme.globalColors.text.info)
          }
          else {
            // `weight(1f, fill = false)` lets a long path take only the space left after the
            // button, and the path is ellipsized to one line instead of pushing the row wider.
            Text(path, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
          }
        }
        // The status row appears only after a folder has been chosen. It shows one of three
        // states: detecting, failure with the reason, or the detected project type.
        if (uiModel.selectedPath != null) {
          Spacer(Modifier.height(8.dp))
          Row(verticalAlignment = Alignment.CenterVertically) {
            if (uiModel.isDetectingProfile) {
              Text("Detecting project type...", color = JewelTheme.globalColors.text.info)
            }
            else {
              if (uiModel.sourceProfile == null) {
                Icon(AllIconsKeys.General.Error, "Error")
                Spacer(Modifier.width(6.dp))
                val supportedText = getSupportedSourceProfilesText()
                // The prefix separates an empty folder from an unrecognised one. The suffix is
                // added only when `getSupportedSourceProfilesText` returns text; otherwise the
                // message is just "Invalid folder." or "Selected folder is empty.".
                val prefix = if (uiModel.isFolderEmpty) "Selected folder is empty." else "Invalid folder."
                val suffix = if (supportedText.isNotEmpty()) " Please select a valid $supportedText project." else ""
                Text("$prefix$suffix", color = JewelTheme.globalColors.text.error)
              }
              else {
                Icon(AllIconsKeys.General.InspectionsOK, "Success")
                Spacer(Modifier.width(6.dp))
                // This branch is reached only when `sourceProfile` was non-null in the check just
                // above.
                Text("Detected project type: ${uiModel.sourceProfile!!.displayName}", color = JewelTheme.globalColors.text.info)
              }
            }
          }
        }
        Spacer(Modifier.height(32.dp))

        // --- Migration Strategy ---
        GroupHeader("Migration Strategy")
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          // Each enum entry becomes one radio row with its description underneath. Clicking a row
          // writes the mode into `uiModel`, and the `==` comparison then marks it selected.
          InteractivityMode.entries.forEach { mode ->
            Column(
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start) {
              RadioButtonRow(
                text = mode.displayName,
                selected = uiModel.interactivityMode == mode,
                onClick = { uiModel.interactivityMode = mode }
              )
              Text(
                text = mode.description,
                color = JewelTheme.globalColors.text.info,
                style = JewelTheme.typography.small,
                modifier = Modifier.padding(start = 28.dp) // align with text after radiobutton
              )
            }
          }
        }

        Spacer(Modifier.height(32.dp))

        // --- Validation Strategy ---
        GroupHeader("Validation Strategy")
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          // Same radio-plus-description pattern as the migration strategy list. The selected
          // strategy's name and description later go into the prompt.
          ValidationStrategy.entries.forEach { strategy ->
            Column(
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start) {
              RadioButtonRow(
                text = strategy.displayName,
                selected = uiModel.validationStrategy == strategy,
                onClick = { uiModel.validationStrategy = strategy }
              )
              Text(
                text = strategy.description,
                color = JewelTheme.globalColors.text.info,
                style = JewelTheme.typography.small,
                modifier = Modifier.padding(start = 28.dp) // align with text after radiobutton
              )
            }
          }
        }

        // --- Target Project Structure ---
        val sourceProfile = uiModel.sourceProfile
        // The target structure choice appears only when the flag is on, a profile was detected and
        // it offers more than one target. With zero or one target, no choice is shown and
        // `uiModel.targetProfile` is used unchanged by `onProceeding`.
        if (StudioFlags.IMPORT_PROJECT_KMP_SUPPORT_ENABLED.get() && sourceProfile != null && sourceProfile.supportedTargetProfiles.size > 1) {
          Spacer(Modifier.height(32.dp))
          GroupHeader("Target Project Structure")
          Spacer(Modifier.height(8.dp))
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            sourceProfile.supportedTargetProfiles.forEach { profile ->
              Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                RadioButtonRow(
                  text = profile.displayName,
                  selected = uiModel.targetProfile == profile,
                  onClick = { uiModel.targetProfile = profile }
                )
                Text(
                  text = profile.description,
                  color = JewelTheme.globalColors.text.info,
                  style = JewelTheme.typography.small,
                  modifier = Modifier.padding(start = 28.dp) // align with text after radiobutton
                )
              }
            }
          }
        }

        Spacer(Modifier.height(24.dp))

        // --- Instructions, attachments & model picker ---
        Column(
          modifier = Modifier.fillMaxWidth(),
          horizontalAlignment = Alignment.Start) {
          val shape = RoundedCornerShape(4.dp)
          // The TextArea below is undecorated, so this Column draws the text-area border and
          // background itself. That way the instructions, attachment chips and toolbar look like
          // one input box, capped at 600dp wide.
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .widthIn(max = 600.dp)
              .border(1.dp, JewelTheme.textAreaStyle.colors.border, shape)
              .background(JewelTheme.textAreaStyle.colors.background, shape)
              .padding(4.dp), // Padding inside the box
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
          ) {
            // The text state lives in `uiModel`, so typed instructions survive recomposition.
            // `onShowing` clears them and `onProceeding` reads them.
            TextArea(
              state = uiModel.customInstructionsState,
              placeholder = { Text("Add optional instructions to guide the AI.") },
              modifier = Modifier
                .fillMaxWidth()
                .height(118.dp),
              undecorated = true,
            )

            // Image chips remove by attachment id, while skill chips below remove by list index.
            val imageAttachments = uiModel.imageAttachments
            TextAreaImageAttachments(
              attachments = imageAttachments,
              onRemove = { imageId -> removeImageAttachment(imageId) }
            )
            val skillDirs = uiModel.userSkillDirectories
            TextAreaSkillAttachments(
              skills = skillDirs,
              onRemoveSkill = { index -> removeSkillDirectory(index) },
              modifier = Modifier.padding(vertical = 4.dp)
            )

            // Toolbar
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
              // The tooltip wraps the skills-folder button. The next tooltip wraps the add-images
              // button.
              Tooltip({ Text("Upload project instructions and optionally related project programming skills") }) {
                ProjectTooltipAnchor()
              }
              Tooltip({ Text("Add instructions, attach images or skills") }) {
                DetailsTooltipAnchor()
              }
            }
          }

          Spacer(Modifier.height(8.dp))
          Row(
            modifier = Modifier.fillMaxWidth().widthIn(max = 600.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Model picker
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            val modelPickerController = androidx.compose.runtime.remember(scope) {
              ModelPickerController(
                selectionProvider = null,
                scope = scope,
                initialSelectionHandler = LocalSelectionHandler(),
                settingsProvider = { StudioBotSettings.getInstance() },
                apiProviders = ModelApiProvider.EP_NAME.extensionList,
                modelSetManagerProvider = { ModelSetManager.getInstance() },
                isAgentModePromptVisible = true,
                modelSlot = ModelSlot.Thinking,
              )
            }
            // Switches the controller to the Thinking slot once after creation. It runs again only
            // if a new controller instance is created.
            androidx.compose.runtime.LaunchedEffect(modelPickerController) {
              modelPickerController.changeSlot(ModelSlot.Thinking)
            }
            val modelPickerUiState by modelPickerController.uiState.collectAsState()
            // Every new picker UI state copies the controller's current selection into
            // `uiModel.selectedModel`. That field drives `canGoForward` and the model id set in
            // `onProceeding`.
            androidx.compose.runtime.LaunchedEffect(modelPickerUiState) { uiModel.selectedModel = modelPickerController.selectedModel }
            val onEvent: (ModelPickerEvent) -> Unit = { event ->
              forwardModelPickerEvent(modelPickerController, event)
            }

            // Picker interactions flow back through `onEvent` to the controller. The controller
            // then emits a new `uiState`, which triggers the effect above.
            ModelPicker(modelPickerUiState, null, onEvent)
          }

          // The tips banner shows while `isShowingTip` is true, and its dismiss action is handed
          // to `uiModel.tipDismissed()`.
          if (uiModel.isShowingTip) {
            Spacer(Modifier.height(16.dp))

            TipsAndTricksBanner(
              onDismiss = {
                uiModel.tipDismissed()
              },
              modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 600.dp)
            )
          }
        }
      }
    }
  }


    /**
     * Renders one chip per attached skill directory in a wrapping row, and renders nothing at all
     * when the list is empty.
     */
    @Composable
    private fun TextAreaSkillAttachments(
        skills: List<UserSkillAttachment>,
        onRemoveSkill: (Int) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        if (skills.isEmpty()) return

        FlowRow(
            modifier = modifier.testTag("SkillAttachments").fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // `key(skill)` ties each chip's composition to its attachment object rather than its
            // position. The remove callback passes the index from this composition pass to
            // `removeSkillDirectory`.
            skills.forEachIndexed { index, skill ->
                key(skill) {
                    SkillAttachment(
                        attachment = skill,
                        onRemove = { onRemoveSkill(index) },
                    )
                }
            }
        }
    }

    /**
     * Fills the wizard model from `uiModel` when the user proceeds. Without a detected source
     * profile it returns at once and changes nothing.
     */
    override fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel) {
        val sourceProfile = uiModel.sourceProfile ?: return
        val targetProfile = uiModel.targetProfile

        // Use the target profile's template, falling back to no activity
        val template =
            TemplateResolver.allTemplates.find { it.name == targetProfile.templateName }
                ?: Template.NoActivity
        // The template is looked up by the target profile's template name among all known
        // templates. If no template has that name, the no-activity template is used.
        newProjectModuleModel.newRenderTemplate.setNullableValue(template)

        val sourceType = sourceProfile.displayName
        val frameworkNames = sourceProfile.frameworkNames

        // If no path is stored, the method returns here with only the template already set, and
        // the rest of the model is left untouched.
        val externalPath =
            uiModel.selectedPath
                ?: run {
                    return
                }

        // When the path does not resolve to a file, the name and package steps are skipped, but
        // the migration config and prompt below are still set.
        val projectRoot = LocalFileSystem.getInstance().findFileByPath(externalPath)
        if (projectRoot != null) {
            // The name comes from the profile's extractor, falling back to the folder name, and is
            // then sanitized. If sanitizing leaves a blank string, "MyApplication" is used; for
            // example, a name made only of characters the sanitizer removes ends up as
            // "MyApplication".
            val detectedName = sourceProfile.extractProjectName(projectRoot) ?: projectRoot.name
            val safeName = NewProjectModel.sanitizeApplicationName(detectedName)
            model.applicationName.set(
                safeName.ifBlank { "MyApplication" }
            )

            // The package name is overwritten only when the profile extracts one. Otherwise the
            // model keeps whatever package name it already had.
            sourceProfile.extractPackageName(projectRoot)?.let {
                model.packageName.set(it)
            }
        }

        // Record the migration source and target
        val sourceRelPath = ".migration/import/source"
        // Records the source type, target type and the absolute external path. The prompt itself
        // refers to the source through the fixed relative path `sourceRelPath`.
        model.migrationImportConfig.set(
            Optional.of(
                MigrationImportConfig(
                    sourceProfile.projectType,
                    targetProfile.projectType,
                    externalPath,
                )
            )
        )

        model.displayText.set(
            "Port $sourceType project from $sourceRelPath to ${targetProfile.shortDisplayName}"
        )

        val projectDescription =
            "The goal is to migrate the existing $sourceType app located in the $sourceRelPath directory to this target project."

        // Main agent instructions built from the source profile's display name, framework names
        // and root skill name. The sentence about attached images is included only when at least
        // one image is attached.
        val skillPrompt =
            """
      $projectDescription You can use shell commands like find in that folder to locate the source code.
      To help, you have many built-in "skills" helping you with the migration, mapping $frameworkNames over to the corresponding modern Android APIs, androidx and Jetpack Compose. The `${sourceProfile.rootSkillName}` is the "root" skill which points to the overall process and the other skills.

      Make sure you consult the migration skills using the `ui_tools_skills` tool.

      Your first goal your should be to make a detailed plan from the feature specification. Make sure the plan references the feature spec sections and the relevant parts of the code. If something is not included in the plan it might not be done and the task will be a failure.
      Try to make the target Android app source code as similar to the $sourceType app as possible (in terms of directory structure, preserving comments in the code, etc) -- unless it really goes against android conventions.
      When relevant, you can add comments that reference the original source code.

      In addition to making the code ported, you need to make sure it runs without crashes, and actually verify that it runs. You can use any testing means to your disposal to verify this including running the application and verifying the CUJs from the feature spec.

      We're not looking for pixel perfect reproduction of the UI; Android apps and $sourceType apps are different. But you should preserve as much as possible -- e.g. the same colors for branding or for elements that do not impact the general Android design. You can diverge where a skilled developer would diverge between the $sourceType and Android versions of the same app.

      - First ensure that a complete feature spec is generated. Then, elaborate a comprehensive plan that ensures that the migration is as close to the original as possible in terms of functionality. Do this before writing any code.
      - Be sure to not leave anything as placeholders; if you have to implement missing functionality from scratch if there isn't a corresponding library, so be it.
      - Be sure to comprehensively migrate all graphics, audio, localized strings, typography, colors, and other raw assets to the proper Android resources folder! You will have tools to assist with this.
      - You can progressively implement the feature but ensure the features are complete before finishing.

      ${if (uiModel.imageAttachments.isEmpty()) "" else "I have attached a few representative images to assist in the migration."}

    """
                .trimIndent()

        // Read here and then used only if it is not blank, so instructions made only of whitespace
        // add no section.
        val userInstructions = uiModel.customInstructionsState.text.toString()

        // The AUTONOMOUS text has no leading indentation and is used as written. The GUIDED text
        // strips everything up to each line's `|` margin through `trimMargin`.
        val modeSpecificInstructions =
            when (uiModel.interactivityMode) {
                InteractivityMode.AUTONOMOUS ->
                    """IMPORTANT: This is an AUTONOMOUS migration. Your goal is to complete the migration from start to finish with minimal interruptions.
Only stop to ask questions if you encounter a critical blocker that prevents any further progress.
Otherwise, make reasonable architectural decisions based on Android best practices and proceed with the port on autopilot."""
                InteractivityMode.GUIDED ->
                    """
        |IMPORTANT: This is a GUIDED migration. You must work collaboratively with the user.
        |After completing each significant part of the plan (e.g., after the initial analysis, after porting a specific feature or layer),
        |stop and ask the user for feedback or approval before proceeding to the next step.
        |If you are unsure about a design choice or how to map a specific $sourceType concept to Android, ask the user for guidance.
      """
                        .trimMargin()
            }

        // Each of these three blocks has the form "Heading: displayName" followed by the
        // description on the next line.
        val validationModeText =
            """Validation Strategy: ${uiModel.validationStrategy.displayName}
${uiModel.validationStrategy.description}"""

        val targetStructureText =
            """Target Project Structure: ${targetProfile.displayName}
${targetProfile.description}"""

        val migrationText =
            """Migration Style: ${uiModel.interactivityMode.displayName}
${uiModel.interactivityMode.description}

$modeSpecificInstructions"""

        // Empty sections and blank user instructions are left out of the prompt
        val finalPromptParts =
            listOfNotNull(
                skillPrompt.trim().takeIf { it.isNotEmpty() },
                migrationText.trim().takeIf { it.isNotEmpty() },
                validationModeText.trim().takeIf { it.isNotEmpty() },
                targetStructureText.trim(),
                "Additional User Instructions:\n$userInstructions"
                    .trim()
                    .takeIf { userInstructions.isNotBlank() },
            )

        // The parts are joined with a blank line between each.
        model.prompt.set(finalPromptParts.joinToString("\n\n"))
        // A model id is set only when a model is selected, it has a config, and `ModelId.getId`
        // maps that config to an id. Otherwise the model's existing id is left as is.
        uiModel.selectedModel?.config?.let { config ->
            ModelId.getId(config)?.let { model.modelId.set(it.toString()) }
        }

        // Only file-backed image attachments are passed on, converted to virtual files. Other
        // attachment kinds, and paths the file manager cannot resolve, are dropped.
        model.imageAttachments.set(
            uiModel.imageAttachments.mapNotNull { attachment ->
                when (attachment) {
                    is ImageFileAttachment ->
                        VirtualFileManager.getInstance()
                            .findFileByNioPath(attachment.file)
                    else -> null
                }
            }
        )
        // All skills from all attached directories are flattened into one list. `distinct()` keeps
        // one copy when two attached directories list the same skill.
        model.userSkillDirectories.set(
            uiModel.userSkillDirectories.flatMap { it.skills }.distinct()
        )
    }
  /**
   * Runs each time the entry is shown, clearing both the wizard model fields this entry fills and
   * the local selections. Interactivity mode, validation strategy, target profile and selected
   * model are not reset here.
   */
  override fun onShowing(model: NewProjectModel) {
    // Reset state
    model.prompt.set("")
    model.imageAttachments.set(emptyList())
    model.userSkillDirectories.set(emptyList())
    model.migrationImportConfig.set(Optional.empty())

    // Reset local UI model state
    uiModel.detectionJob?.cancel()
    uiModel.detectionJob = null
    uiModel.selectedPath = null
    uiModel.sourceProfile = null
    uiModel.isFolderEmpty = false
    uiModel.isDetectingProfile = false
    uiModel.imageAttachments.clear()
    uiModel.userSkillDirectories.clear()
    uiModel.customInstructionsState.clearText()
  }

  /**
   * Explicitly uses the interface's default `entryId` implementation.
   */
  override val entryId: String
    get() = super<ChooseAndroidProjectEntry>.entryId

  private fun matchesAttachmentId(id: String, attachment: ImageAttachment) = attachment.id == id

  /**
   * Removes every image attachment whose id equals the given id.
   */
  private fun removeImageAttachment(id: String) {
    uiModel.imageAttachments.removeAll { matchesAttachmentId(id, it) }
  }

  /**
   * Removes by position, so the index must match the current list. The skill chips pass the index
   * from their last composition.
   */
  private fun removeSkillDirectory(index: Int) {
    uiModel.userSkillDirectories.removeAt(index)
  }

  // Lets the user pick image files; files too large to attach are reported instead of added.
  @Composable
  private fun addImagesButton() {
    // Files are chosen with a multi-select dialog filtered to the supported image extensions. Each
    // file is then either attached or, if too large, added to a list of names.
    ActionButton(
      onClick = {
        val descriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor()
        val extensions = SupportedImageTypes.extensions.toTypedArray()
        val selectedFiles =
          FileChooser.chooseFiles(
              descriptor.withExtensionFilter("Image files", *extensions),
              null,
              null,
            )
            .toList()
        val failedFileNames = mutableListOf<String>()
        for (selectedFile in selectedFiles) {
          if (isTooLargeForAttachment(selectedFile)) {
            failedFileNames.add(selectedFile.name)
          } else {
            uiModel.imageAttachments.add(ImageFileAttachment.fromPath(selectedFile.toNioPath()))
          }
        }
        if (failedFileNames.isNotEmpty()) {
          // Too-large files are reported in one error listing all their names after the loop,
          // rather than one dialog per file.
          showAttachmentTooLargeError(null, failedFileNames)
        }
      },
    ) {
      Icon(key = AllIconsKeys.General.Add, contentDescription = "Add images")
    }
  }

  // Lets the user pick a directory and attaches the skills found in it.
  @Composable
  private fun attachSkillsButton() {
    // Lets the user pick a single folder, then attaches it together with the skill directories
    // `findSkillDirectories` finds in it. If none are found, an info dialog is shown and nothing
    // is attached. Cancelling the chooser does nothing.
    ActionButton(
      onClick = {
        val descriptor =
          FileChooserDescriptor(false, true, false, false, false, false)
            .withTitle("Select Skills Directory")
        FileChooser.chooseFile(descriptor, null, null)?.let { virtualFile ->
          val selectedDir = File(virtualFile.path)
          val skills = findSkillDirectories(selectedDir)
          if (skills.isNotEmpty()) {
            uiModel.userSkillDirectories.add(UserSkillAttachment(selectedDir, skills))
          } else {
            Messages.showInfoMessage(
              "No skills found in the selected directory.",
              "Attach Skills",
            )
          }
        }
      },
    ) {
      Icon(key = AllIconsKeys.Nodes.Folder, contentDescription = "Attach Skills")
    }
  }

  /**
   * Anchor content for the project-instructions tooltip, which is the skills-folder button.
   */
  @Composable
  private fun ProjectTooltipAnchor() = attachSkillsButton()

  /**
   * Anchor content for the details tooltip, which is the add-images button.
   */
  @Composable
  private fun DetailsTooltipAnchor() = addImagesButton()

  /**
   * Passes model picker UI events straight to the controller's `handleEvent`.
   */
  private fun forwardModelPickerEvent(controller: ModelPickerController, event: ModelPickerEvent) =
    controller.handleEvent(event)

  private fun modelPickerUiState(state: State<ModelPickerUiState>) = state.value

  @Composable
  private fun textAreaSkillContent(
    skills: List<UserSkillAttachment>,
    onRemoveSkill: (Int) -> Unit,
    flowRowScope: FlowRowScope,
  ) {
    flowRowScope.apply {
      skills.forEachIndexed { index, skill ->
        SkillAttachment(skill, onRemove = { onRemoveSkill(index) })
      }
    }
  }

    /**
     * Chip for an attached skill directory showing its name, skill count and a remove button;
     * hovering shows the full directory path.
     */
    @Composable
    private fun SkillAttachment(
        attachment: UserSkillAttachment,
        onRemove: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        Tooltip({ Text(attachment.directory.absolutePath) }) {
            Chip(
                modifier = modifier,
                onClick = remember { {} },
                content = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            key = StudioIconsCompose.StudioBot.GenericAiAction,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        // The label shows the directory's name and how many skills were found in
                        // it. The full path appears in the tooltip.
                        Text(
                            "${attachment.directory.name} (${attachment.skills.size} skills)",
                            style = JewelTheme.typography.medium,
                        )
                        // Only this 16dp close button removes the attachment, by calling
                        // `onRemove`.
                        IconButton(
                            modifier = Modifier.size(16.dp),
                            onClick = onRemove,
                            content = {
                                Icon(
                                    key = AllIconsKeys.Actions.Close,
                                    contentDescription = null,
                                )
                            },
                        )
                    }
                },
            )
        }
    }
}

// Holds a stable lambda for the content of a close icon button
internal object CloseIconLambda {
    /**
     * The lambda is created once as an object property, so every use passes the same instance. Its
     * BoxScope and IconButtonState parameters are ignored.
     */
    val lambda = @Composable { _: BoxScope, _: IconButtonState ->
        val key = StudioIconsCompose.Common.Close
        Icon(
            key,
            "Close"
        )
    }
}


internal object RemoveIconLambda {
    val lambda = @Composable { _: BoxScope, _: IconButtonState ->
        val key = AllIconsKeys.Windows.CloseSmall
        Icon(
            key,
            "Remove"
        )
    }
}
