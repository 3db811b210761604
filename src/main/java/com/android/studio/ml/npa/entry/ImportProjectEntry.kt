package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.LocalSelectionHandler
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.querybox.TextAreaImageAttachments
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import icons.StudioIconsCompose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.typography

class ImportProjectEntry : ChooseAndroidProjectEntry {
  val uiModel = ImportProjectEntryModel()

  /**
   * Forward navigation needs both a detected source profile and a chosen model. derivedStateOf
   * recomputes this only when the state it reads changes.
   */
  private val canGoForward: State<Boolean> = derivedStateOf {
    uiModel.sourceProfile != null && uiModel.selectedModel != null
  }

  @Composable
  override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) {
    ProjectEntryListCell("Migrate to New Project\u2026", StudioIconsCompose.StudioBot.GenericAiAction, isSelected, isFocused)
  }

  @Composable
  override fun AndroidProjectEntryDetails() {
    val scrollState = rememberScrollState()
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
          OutlinedButton(
            onClick = {
              val descriptor = FileChooserDescriptor(false, true, false, false, false, false)
                .withTitle("Select Project Folder")
              val file = FileChooser.chooseFile(descriptor, null, null)
              if (file != null) {
                val path = file.path
                uiModel.selectedPath = path

                // Stale results are cleared before detection starts, so the previous folder's
                // profile or empty-folder message never shows beside the new path.
                uiModel.sourceProfile = null
                uiModel.isFolderEmpty = false
                uiModel.isDetectingProfile = true
                // Cancelling the earlier job keeps a detection for a previously chosen folder from
                // running on alongside the new one.
                uiModel.detectionJob?.cancel()
                // Runs on Dispatchers.IO so detectProfile stays off the UI thread. The scope comes
                // from rememberCoroutineScope, so leaving the composition cancels the job.
                uiModel.detectionJob = scope.launch(Dispatchers.IO) {
                  detectProfile(file, path, this@ImportProjectEntry)
                }
              }
            }
          ) {
            Text("Browse...")
          }
          Spacer(Modifier.width(12.dp))
          // Read once into a local so the null check smart-casts for the Text below.
          val path = uiModel.selectedPath
          if (path == null) {
            Text("No folder selected", color = JewelTheme.globalColors.text.info)
          }
          else {
            // weight with fill = false lets a long path shrink and ellipsize without stretching a
            // short one.
            Text(path, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
          }
        }
        if (uiModel.selectedPath != null) {
          Spacer(Modifier.height(8.dp))
          Row(verticalAlignment = Alignment.CenterVertically) {
            // Three outcomes: detecting, failed (no profile), or detected. isDetectingProfile must
            // be cleared for either result to appear.
            if (uiModel.isDetectingProfile) {
              Text("Detecting project type...", color = JewelTheme.globalColors.text.info)
            }
            else {
              if (uiModel.sourceProfile == null) {
                Icon(AllIconsKeys.General.Error, "Error")
                Spacer(Modifier.width(6.dp))
                val supportedText = getSupportedSourceProfilesText()
                // For example, a non-empty folder with supported text "X or Y" gives "Invalid
                // folder. Please select a valid X or Y project." With empty supported text, only
                // the prefix is shown.
                val prefix = if (uiModel.isFolderEmpty) "Selected folder is empty." else "Invalid folder."
                val suffix = if (supportedText.isNotEmpty()) " Please select a valid $supportedText project." else ""
                Text("$prefix$suffix", color = JewelTheme.globalColors.text.error)
              }
              else {
                Icon(AllIconsKeys.General.InspectionsOK, "Success")
                Spacer(Modifier.width(6.dp))
                // Reached only in the branch where sourceProfile was checked as non-null above.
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
          // One radio row per enum entry, in declaration order. Selection is whichever entry
          // equals uiModel.interactivityMode.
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
        // Shown only when the flag is on, a profile is detected and it offers more than one
        // target. With a single target there is nothing to choose.
        if (StudioFlags.IMPORT_PROJECT_KMP_SUPPORT_ENABLED.get() && sourceProfile != null && sourceProfile.supportedTargetProfiles.size > 1) {
          Spacer(Modifier.height(32.dp))
          GroupHeader("Target Project Structure")
          Spacer(Modifier.height(8.dp))
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selection compares by equality with uiModel.targetProfile, so no row is selected
            // until the user picks one.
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
          // Border and background share one shape so the rounded corners line up.
          val shape = RoundedCornerShape(4.dp)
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
            TextArea(
              state = uiModel.customInstructionsState,
              placeholder = { Text("Add optional instructions to guide the AI.") },
              modifier = Modifier
                .fillMaxWidth()
                .height(118.dp),
              undecorated = true,
            )

            val imageAttachments = uiModel.imageAttachments
            TextAreaImageAttachments(
              attachments = imageAttachments,
              onRemove = { imageId -> removeImageAttachment(imageId) }
            )
            val skillDirs = uiModel.userSkillDirectories
            TextAreaSkillAttachments(
              directories = skillDirs,
              onRemove = { index -> removeSkillDirectory(index) },
              modifier = Modifier.padding(vertical = 4.dp)
            )

            // Toolbar
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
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
            // Keyed on scope, so the controller survives recomposition and is rebuilt only when
            // the scope changes.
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
            // Runs once per controller instance and forces the Thinking slot even if the
            // controller starts elsewhere.
            androidx.compose.runtime.LaunchedEffect(modelPickerController) {
              modelPickerController.changeSlot(ModelSlot.Thinking)
            }
            // Recomposes the picker whenever the controller's uiState flow emits.
            val modelPickerUiState by modelPickerController.uiState.collectAsState()
            val onEvent: (ModelPickerEvent) -> Unit = { event ->
              handleModelPickerEvent(modelPickerController, event)
            }

            ModelPicker(modelPickerUiState, null, onEvent)
          }

          // The banner disappears once tipDismissed clears isShowingTip.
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

}
