package com.android.studio.ml.designer.compose.preview.agents.layoutmigration

import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.intellij.openapi.project.Project
import java.io.File

/** What the layout-migration agents share: the phases, where artifacts go and the permissions. */
object LayoutMigrationConstants {
  /** The phases with the progress-UI step ids the coder updates; the screenshot phases only when enabled. */
  fun getPhaseList(isScreenshotEnabled: Boolean): String =
    listOfNotNull(
        "Planning (`PLANNING`)",
        "Baseline Screenshot Test Creation (`BASELINE_SCREENSHOTS`)".takeIf { isScreenshotEnabled },
        "Code Migration (`CODE_MIGRATION`)",
        "Visual Parity Verification (`VISUAL_PARITY`)".takeIf { isScreenshotEnabled },
        "Functional Parity Adaptation (`FUNCTIONAL_PARITY`)",
        "Clean-up & Final Verification (`CLEANUP_VERIFICATION`)",
      )
      .mapIndexed { i, phase -> "${i + 1}. $phase" }
      .joinToString("\n")

  /** The folder for the migration's plans, reports and screenshots. */
  fun getArtifactsDirectory(project: Project): File = File(project.basePath, "build/layout_migration")

  /** Reading and writing project files. */
  val SCOPED_WRITE_PERMISSIONS = listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)

  /** The scoped permissions, and deleting project files and running commands, for the agents that build and test. */
  val EXECUTION_SUBAGENT_PERMISSIONS =
    SCOPED_WRITE_PERMISSIONS + listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION, SharedPermissions.EXECUTE_PERMISSION)
}
