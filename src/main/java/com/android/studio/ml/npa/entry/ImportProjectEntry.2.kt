package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.tools.idea.npw.model.MigrationImportConfig
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.intellij.icons.AllIcons
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.Optional
import org.jetbrains.jewel.bridge.icon.fromPlatformIcon
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

class ImportProjectEntry : ChooseAndroidProjectEntry {

    private val uiModel = ImportProjectEntryModel()

    /**
     * Proceeding needs both a source profile and a chosen model; the target profile is not checked
     * here because it is read as non-null.
     */
    override val canGoForward: State<Boolean> = derivedStateOf {
        uiModel.sourceProfile != null && uiModel.selectedModel != null
    }

    @Composable
    private fun TextAreaSkillAttachments(
        skills: List<UserSkillAttachment>,
        onRemoveSkill: (Int) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        // An empty list emits no FlowRow, so it takes no space or spacing in the layout.
        if (skills.isEmpty()) return

        FlowRow(
            modifier = modifier.testTag("SkillAttachments").fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Keying by the skill keeps each chip's composition tied to that skill when others are
            // removed. The index captured for removal is the one from the latest composition.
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

    @Composable
    private fun SkillAttachment(
        attachment: UserSkillAttachment,
        onRemove: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        Tooltip(
            tooltip = {
                Column(modifier = Modifier.padding(8.dp).widthIn(max = 400.dp)) {
                    Text(
                        text = attachment.name,
                        fontWeight = FontWeight.Bold,
                        style = JewelTheme.defaultTextStyle,
                    )
                }
            }
        ) {
            Row(
                modifier =
                    modifier
                        .background(
                            color = JewelTheme.globalColors.panelBackground,
                            shape = RoundedCornerShape(4.dp),
                        )
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the name the width left after the close button, so long names
                // are cut with an ellipsis instead of pushing the button out.
                Text(
                    text = attachment.name,
                    style = JewelTheme.defaultTextStyle.copy(fontSize = 11.sp),
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                IconButton(onClick = onRemove, modifier = Modifier.size(24.dp)) {
                    Icon(
                        key = IntelliJIconKey.fromPlatformIcon(AllIcons.Actions.Close),
                        contentDescription = "Remove skill",
                        tint = LocalContentColor.current.copy(alpha = 0.6f),
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }
    }

    override fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel) {
        // Without a source profile nothing is written to the model. This matches canGoForward,
        // which stays false in that case.
        val sourceProfile = uiModel.sourceProfile ?: return
        val targetProfile = uiModel.targetProfile

        // Use the target profile's template, falling back to no activity
        val template =
            TemplateResolver.allTemplates.find { it.name == targetProfile.templateName }
                ?: Template.NoActivity
        // The template is set before the path check below, so it is recorded even when the step
        // returns early for lack of a path.
        newProjectModuleModel.newRenderTemplate.setNullableValue(template)

        val sourceType = sourceProfile.displayName
        val frameworkNames = sourceProfile.frameworkNames

        val externalPath =
            uiModel.selectedPath
                ?: run {
                    // Without a selected path nothing after the template is written: no name,
                    // package, migration config, prompt or attachments.
                    return
                }

        val projectRoot = LocalFileSystem.getInstance().findFileByPath(externalPath)
        // A path that does not resolve to a file leaves the application and package names
        // unchanged, but the migration config and prompt are still written.
        if (projectRoot != null) {
            // Falls back to the folder name when the profile finds no project name. Sanitizing can
            // leave a blank string, which becomes "MyApplication".
            val detectedName = sourceProfile.extractProjectName(projectRoot) ?: projectRoot.name
            val safeName = NewProjectModel.sanitizeApplicationName(detectedName)
            model.applicationName.set(
                safeName.ifBlank { "MyApplication" }
            )

            // The package name is only replaced when the profile extracts one.
            sourceProfile.extractPackageName(projectRoot)?.let {
                model.packageName.set(it)
            }
        }

        // Record the migration source and target
        val sourceRelPath = ".migration/import/source"
        // The config keeps the absolute path the user picked. The prompt refers only to the
        // relative source folder.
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

      ${if (model.imageAttachments.get().isEmpty()) "" else "I have attached a few representative images to assist in the migration."}

    """
                .trimIndent()

        val userInstructions = uiModel.customInstructionsState.text.toString()

        val modeSpecificInstructions =
            when (uiModel.interactivityMode) {
                InteractivityMode.AUTONOMOUS ->
                    """IMPORTANT: This is an AUTONOMOUS migration. Your goal is to complete the migration from start to finish with minimal interruptions.
Only stop to ask questions if you encounter a critical blocker that prevents any further progress.
Otherwise, make reasonable architectural decisions based on Android best practices and proceed with the port on autopilot."""
                // trimMargin strips the indentation up to each '|'. The autonomous text is written
                // flush left, so it needs no trimming.
                InteractivityMode.GUIDED ->
                    """
        |IMPORTANT: This is a GUIDED migration. You must work collaboratively with the user.
        |After completing each significant part of the plan (e.g., after the initial analysis, after porting a specific feature or layer),
        |stop and ask the user for feedback or approval before proceeding to the next step.
        |If you are unsure about a design choice or how to map a specific $sourceType concept to Android, ask the user for guidance.
      """
                        .trimMargin()
            }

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

        // Sections are separated by one blank line. Whitespace-only user instructions drop the
        // whole "Additional User Instructions" section, heading included.
        model.prompt.set(finalPromptParts.joinToString("\n\n"))
        // The model id is only overwritten when the selected model has a config that ModelId maps
        // to an id. Otherwise the previous value stays.
        uiModel.selectedModel?.config?.let { config ->
            ModelId.getId(config)?.let { model.modelId.set(it.toString()) }
        }

        // Only image file attachments whose path the virtual file system can find are passed on.
        // Other attachment kinds and missing files are silently dropped.
        model.imageAttachments.set(
            uiModel.imageAttachments.mapNotNull { attachment ->
                when (attachment) {
                    is ImageFileAttachment ->
                        VirtualFileManager.getInstance()
                            .findFileByNioPath(attachment.file.toPath())
                    else -> null
                }
            }
        )
        // Skills from all directories are merged into one list. When a skill appears in several
        // directories, only its first occurrence is kept and the order is preserved.
        model.userSkillDirectories.set(
            uiModel.userSkillDirectories.flatMap { it.skills }.distinct()
        )
    }
}
