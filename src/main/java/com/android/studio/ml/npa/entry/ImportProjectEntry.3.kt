package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.text.input.clearText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.querybox.showAttachmentTooLargeError
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.google.studiobot.ui.querybox.attachments.isTooLargeForAttachment
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.Messages
import java.io.File
import java.util.Optional
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

class ImportProjectEntry : ChooseAndroidProjectEntry {

  private val uiModel = ImportProjectEntryModel()

  /**
   * Each showing starts empty: the shared NewProjectModel values and the local uiModel copies are
   * kept separately, so both are cleared.
   */
  override fun onShowing(model: NewProjectModel) {
    // Reset state
    model.prompt.set("")
    model.imageAttachments.set(emptyList())
    model.userSkillDirectories.set(emptyList())
    model.migrationImportConfig.set(Optional.empty())

    // Reset local UI model state
    uiModel.detectionJob?.cancel()
    // Cancelling before dropping the reference matters: once the field is null, a detection job
    // still running could no longer be cancelled from here.
    uiModel.detectionJob = null
    uiModel.selectedPath = null
    uiModel.sourceProfile = null
    uiModel.folderEmpty = false
    uiModel.detectingProfile = false
    uiModel.imageAttachments.clear()
    uiModel.userSkillDirectories.clear()
    uiModel.customInstructionsState.clearText()
  }

  override val entryId: String
    get() = super<ChooseAndroidProjectEntry>.entryId

  private fun matchesAttachmentId(id: String, attachment: ImageAttachment) = attachment.id == id

  private fun removeImageAttachment(id: String) {
    // Removes every attachment with this id, so duplicates go together; an unknown id leaves the
    // list unchanged.
    uiModel.imageAttachments.removeAll { matchesAttachmentId(id, it) }
  }

  private fun removeSkillDirectory(index: Int) {
    // The index is the position captured by forEachIndexed in textAreaSkillContent; removeAt
    // throws if it is outside 0 until size.
    uiModel.userSkillDirectories.removeAt(index)
  }

  // Lets the user pick image files; files too large to attach are reported instead of added.
  @Composable
  private fun addImagesButton() {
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
          // Oversized files are collected and reported together after the loop, while the
          // remaining files are still attached.
          if (selectedFile.isTooLargeForAttachment) {
            failedFileNames.add(selectedFile.name)
          } else {
            uiModel.imageAttachments.add(ImageFileAttachment.fromPath(selectedFile.toNioPath()))
          }
        }
        if (failedFileNames.isNotEmpty()) {
          // The error is shown only when at least one file was rejected.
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
    // The descriptor allows choosing a single folder only; a cancelled dialog returns null and
    // nothing is attached.
    ActionButton(
      onClick = {
        val descriptor =
          FileChooserDescriptor(false, true, false, false, false, false)
            .withTitle("Select Skills Directory")
        FileChooser.chooseFile(descriptor, null, null)?.let { virtualFile ->
          val selectedDir = File(virtualFile.path)
          val skills = findSkillDirectories(selectedDir)
          // A directory is attached only if at least one skill was found in it; otherwise the user
          // is told and the list stays unchanged.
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

}
