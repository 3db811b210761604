/*
 * Holds the immutable UI state and the events of the skills panel. The panel lists SkillNode
 * entries, each carrying its scopes, files and scope-dropdown state, and reports each user action
 * as a SkillPanelEvent naming the node it acts on.
 */
package com.google.studiobot.ui.skills

import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.ui.MarkdownUiState
import java.nio.file.Path
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * The selected skill's Markdown is kept separately from the node list, so each node stays light.
 */
data class SkillPanelUiState(
  val nodes: PersistentList<SkillNode> = persistentListOf(),
  val selectedSkill: SkillNode? = null,
  val selectedSkillMarkdownContent: MarkdownUiState? = null,
)

/** One skill name, with every scope it is installed in. */
data class SkillNode(
  val name: String,
  val description: String,
  val isEnabled: Boolean,
  val scopeOptions: PersistentList<SkillScopeUiState>,
  val location: Path,
  val files: PersistentList<SkillFileNode>,
  val author: String?,
  val scopeDropdownUiState: SkillScopeDropdownUiState,
  val canUninstall: Boolean,
) {
  /**
   * Read from the dropdown state, so the node and its dropdown always agree.
   */
  val isMultiScope: Boolean
    get() = scopeDropdownUiState.isMultiScope

  /** The scope of the instance whose details the node shows. */
  val activeScope: SkillScopeUiState?
    get() = scopeOptions.firstOrNull()
}

data class SkillFileNode(val name: String, val path: Path)

enum class SkillScopeType {
  GLOBAL,
  PROJECT;

  /**
   * GLOBAL maps to the user's home config and PROJECT to the project root.
   */
  fun toConfigScope(): ConfigScope =
    when (this) {
      GLOBAL -> ConfigScope.USER_HOME
      PROJECT -> ConfigScope.PROJECT_ROOT
    }
}

/**
 * folderPath is nullable, and isBundled is a separate flag from the scope type.
 */
data class SkillScopeUiState(val type: SkillScopeType, val displayName: String, val folderPath: String?, val isBundled: Boolean)

data class SkillScopeOptionUiState(
  val type: SkillScopeType,
  val title: String,
  val description: String?,
  val isSelected: Boolean,
  val isEnabled: Boolean,
)

/**
 * selectedScope is the label shown in the dropdown, not a SkillScopeType.
 */
data class SkillScopeDropdownUiState(
  val selectedScope: String,
  val isMultiScope: Boolean,
  val scopeOptions: PersistentList<SkillScopeOptionUiState>,
  val warning: String?,
)

/**
 * Each event carries the node or file it acts on, so handlers need no separate selection state.
 */
sealed interface SkillPanelEvent {
  data class SelectSkill(val node: SkillNode) : SkillPanelEvent

  data class OpenFile(val file: SkillFileNode) : SkillPanelEvent

  data class ToggleSkill(val node: SkillNode) : SkillPanelEvent

  /**
   * Carries both the node and the chosen scope type.
   */
  data class SelectSkillScopeOption(val node: SkillNode, val scope: SkillScopeType) : SkillPanelEvent

  data class UninstallSkill(val node: SkillNode) : SkillPanelEvent
}
