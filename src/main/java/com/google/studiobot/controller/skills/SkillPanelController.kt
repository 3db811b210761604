/*
 * Builds and maintains the skills panel state from the skill registry and applies user actions
 * through the skills manager. All reloads go through one debounced request flow: the init block
 * starts its collector, which loads once at start, and a file listener that asks for a reload on
 * markdown changes; every mutation also asks for one in its finally block. A load groups skill
 * instances by name into sorted nodes, keeps the selection when its name survives, then reads the
 * selected skill's markdown in a separate coroutine that writes only if that skill is still
 * selected.
 */
package com.google.studiobot.controller.skills

import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.skills.SkillsManager
import com.google.studiobot.controller.MarkdownProcessorService
import com.google.studiobot.controller.MarkdownUiStateMapper
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillSource
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.skills.SkillFileNode
import com.google.studiobot.ui.skills.SkillNode
import com.google.studiobot.ui.skills.SkillPanelEvent
import com.google.studiobot.ui.skills.SkillPanelUiState
import com.google.studiobot.ui.skills.SkillScopeDropdownUiState
import com.google.studiobot.ui.skills.SkillScopeOptionUiState
import com.google.studiobot.ui.skills.SkillScopeType
import com.google.studiobot.ui.skills.SkillScopeUiState
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.OkCancelDialogBuilder
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Coordinates the skills panel UI state.
 *
 * The controller owns the reactive UI state (_uiState) and handles mutation from user interactions
 * (e.g. toggling a skill, or changing its scope).
 */
class SkillPanelController(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val debounceMs: Long = SKILLS_VFS_DEBOUNCE_MS,
) {
  companion object {
    private const val SKILLS_VFS_DEBOUNCE_MS = 300L
    private const val STUDIOBOT_V2_SKILLS_UNINSTALL_DO_NOT_ASK_KEY =
      "studiobot.v2.skills.uninstall.do.not.ask"

    /**
     * Derives the dropdown state from the scopes a skill instance was found in. Example: one
     * bundled GLOBAL plus one PROJECT scope gives isMultiScope true, the "multiple" label, a
     * warning, and false as the global option's last flag. Only a bundled GLOBAL gives the project
     * option its disabled description and false as its last flag.
     */
    fun buildScopeDropdownUiState(scopes: List<SkillScopeUiState>): SkillScopeDropdownUiState {
      val globalScopes = scopes.filter { it.type == SkillScopeType.GLOBAL }
      val projectScopes = scopes.filter { it.type == SkillScopeType.PROJECT }
      val hasGlobal = globalScopes.isNotEmpty()
      val hasProject = projectScopes.isNotEmpty()
      // Multi-scope needs both types present; several scopes of the same type alone do not count.
      val isMultiScope = hasGlobal && hasProject
      val isGlobalScopeBuiltIn = globalScopes.any { it.isBundled }

      // Precedence is multiple, then project, then global; an empty scope list also falls through
      // to the global label.
      val selectedScopeText = if (isMultiScope) {
        V2Bundle.message("sml.studiobot.v2.skills.scope.multiple")
      } else if (hasProject) {
        V2Bundle.message("sml.studiobot.v2.skills.scope.project")
      } else {
        V2Bundle.message("sml.studiobot.v2.skills.scope.global")
      }

      val scopeOptions = persistentListOf(
        SkillScopeOptionUiState(
          SkillScopeType.GLOBAL,
          V2Bundle.message("sml.studiobot.v2.skills.scope.global"),
          buildString {
            append(V2Bundle.message("sml.studiobot.v2.skills.scope.global.description"))
            // The disabled note is added only when both types exist and some global instance is
            // bundled.
            if (isMultiScope && isGlobalScopeBuiltIn) {
              append("\n")
              append(V2Bundle.message("sml.studiobot.v2.skills.scope.global.description.disabled"))
            }
            // Each non-null global folder path goes on its own line; IDE-scoped entries carry no
            // path, so they add nothing here.
            globalScopes.mapNotNull { it.folderPath }.forEach { p ->
              append("\n")
              append(p)
            }
          },
          hasGlobal,
          if (isMultiScope) !isGlobalScopeBuiltIn else true,
        ),
        SkillScopeOptionUiState(
          SkillScopeType.PROJECT,
          V2Bundle.message("sml.studiobot.v2.skills.scope.project"),
          if (isGlobalScopeBuiltIn && !hasProject) {
            V2Bundle.message("sml.studiobot.v2.skills.scope.project.description.disabled")
          } else {
            projectScopes.mapNotNull { it.folderPath }.joinToString("\n").ifEmpty { null }
          },
          hasProject,
          if (isMultiScope) true else !isGlobalScopeBuiltIn,
        ),
      )
      val warning = if (isMultiScope) {
        V2Bundle.message("sml.studiobot.v2.skills.scope.multiple.warning")
      } else {
        null
      }
      return SkillScopeDropdownUiState(
        selectedScope = selectedScopeText,
        isMultiScope = isMultiScope,
        scopeOptions = scopeOptions,
        warning = warning,
      )
    }

    /**
     * Checking "do not ask" stores true under the key read by uninstallSkill; leaving it unchecked
     * never clears an earlier true.
     */
    fun buildUninstallSkillConfirmationDialog(): OkCancelDialogBuilder {
      return MessageDialogBuilder.okCancel(
        V2Bundle.message("sml.studiobot.v2.skills.details.uninstall.dialog.title"),
        V2Bundle.message("sml.studiobot.v2.skills.details.uninstall.dialog.message"),
      )
        .asWarning()
        .doNotAsk(
          object : DoNotAskOption.Adapter() {
            override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
              if (isSelected) {
                PropertiesComponent.getInstance().setValue(STUDIOBOT_V2_SKILLS_UNINSTALL_DO_NOT_ASK_KEY, true)
              }
            }
          }
        )
    }
  }

  /**
   * Turns a skill's body text into the markdown nodes shown in the details view.
   */
  private val markdownUiStateMapper = MarkdownUiStateMapper(MarkdownProcessorService.getInstance(project))

  /**
   * Changes go through update or updateAndGet, which retry on conflict, so concurrent coroutines
   * do not overwrite each other's fields.
   */
  private val _uiState = MutableStateFlow(SkillPanelUiState())
  val uiState: StateFlow<SkillPanelUiState> = _uiState.asStateFlow()

  /**
   * One slot with DROP_OLDEST means tryEmit never fails or suspends; a burst of requests collapses
   * into one pending signal.
   */
  private val skillReloadRequests = MutableSharedFlow<Unit>(
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  /**
   * Both getters look up the project service on every access rather than holding a reference.
   */
  private val skillRegistry get() = SkillRegistry.getInstance(project)

  private val skillsManager get() = SkillsManager.getInstance(project)

  /**
   * onStart sits after debounce, so the first load runs at once while later requests wait for a
   * quiet period; the collector starts before the listener.
   */
  init {
    coroutineScope.launch {
      skillReloadRequests
        .debounce(debounceMs.milliseconds)
        .onStart { emit(Unit) }
        .collect { loadSkills() }
    }
    setupVfsListener()
  }

  @VisibleForTesting
  internal fun refresh() {
    // Only queues a request; with a 300 ms debounce, three calls within 100 ms produce one load
    // 300 ms after the last call.
    skillReloadRequests.tryEmit(Unit)
  }

  /**
   * Reads all skills from [SkillRegistry] and updates [_uiState] with the result.
   *
   * The update is performed atomically via compare-and-swap on [_uiState]. If the currently selected
   * skill is still present in the new list, its markdown content is preserved until the fresh content
   * is loaded.
   */
  private suspend fun loadSkills() {
    // Grouping by frontmatter name merges the same skill found in several scopes into one node;
    // the first instance in registry order supplies the node's data.
    val groupedSkills = skillRegistry.getAllSkillInstances().groupBy { it.frontmatter.name }
    // A read action is needed because building nodes reads folder children from the virtual file
    // system.
    val nodes = readAction {
      groupedSkills.map { (_, skills) ->
        val skill = skills.first()
        // Sources that are null or in an unmapped scope are dropped, so a node can end up with no
        // scopes and therefore canUninstall false.
        val skillScopes = skills.mapNotNull { it.source.toSkillScopeUiState() }.toPersistentList()
        skill.toSkillNode(skillScopes)
      }
    }.sortedBy { it.name }.toPersistentList()
    // The selection is kept by name, otherwise it moves to the first node, or null for an empty
    // list; old content is cleared unless the selection survived.
    val updatedState = _uiState.updateAndGet { state ->
      val matchingSkill = nodes.find { it.name == state.selectedSkill?.name }
      state.copy(
        nodes = nodes,
        selectedSkill = matchingSkill ?: nodes.firstOrNull(),
        // Keep the rendered content until the new content is loaded.
        selectedSkillMarkdownContent = if (matchingSkill != null) state.selectedSkillMarkdownContent else null,
      )
    }
    // Uses the committed state from updateAndGet, so the content load matches the selection
    // actually stored.
    updatedState.selectedSkill?.let { loadSkillContent(it) }
  }

  private fun setupVfsListener() {
    coroutineScope.launch {
      callbackFlow {
        // Events arriving here are filtered to those whose file has the md extension; trySend does
        // not block the listener, returning null means no follow-up work, and passing project ties
        // the listener's lifetime to it.
        VirtualFileManager.getInstance().addAsyncFileListener({ events ->
          if (events.any { it.file?.extension == "md" }) trySend(Unit)
          null
        }, project)
        // Keeps the callback flow open until the collecting coroutine is cancelled.
        awaitClose()
      }.collect {
        // Each markdown change only requests a reload, so the debounce absorbs bursts of file
        // events.
        refresh()
      }
    }
  }

  fun handleEvent(event: SkillPanelEvent) {
    when (event) {
      is SkillPanelEvent.SelectSkill -> {
        // Content is cleared first so the previous skill's markdown is not shown under the new
        // selection while loading.
        _uiState.update { it.copy(selectedSkill = event.node, selectedSkillMarkdownContent = null) }
        loadSkillContent(event.node)
      }

      is SkillPanelEvent.OpenFile -> {
        // Nothing happens if the path cannot be resolved to a virtual file.
        VirtualFileManager.getInstance()
          .findFileByNioPath(event.file.path)
          ?.let { file -> FileEditorManager.getInstance(project).openFile(file, true) }
      }

      is SkillPanelEvent.ToggleSkill -> toggleSkill(event.node)

      is SkillPanelEvent.SelectSkillScopeOption -> handleScopeOptionSelected(event.node, event.scope)

      is SkillPanelEvent.UninstallSkill -> uninstallSkill(event.node)
    }
  }

  private fun handleScopeOptionSelected(skillNode: SkillNode, scope: SkillScopeType) {
    // For a node in several scopes, picking a scope removes it from that scope; otherwise the
    // skill is moved to the picked scope.
    if (skillNode.isMultiScope) {
      removeSkillFromScope(skillNode, scope)
    } else {
      changeSkillScope(skillNode, scope)
    }
  }

  private fun changeSkillScope(skillNode: SkillNode, targetScopeType: SkillScopeType) {
    // Does nothing when the node has no active scope or the target equals the current one.
    val currentScope = skillNode.activeScope?.type ?: return
    if (currentScope == targetScopeType) return

    val from = currentScope.toConfigScope()
    val to = targetScopeType.toConfigScope()

    coroutineScope.launch {
      try {
        skillsManager.moveSkill(skillNode.name, from, to)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        this@SkillPanelController.thisLogger().warn("Failed to move skill '${skillNode.name}' from $from to $to", e)
      } finally {
        // Reloading in finally makes the panel reflect the actual result whether the move
        // succeeded or failed.
        refresh()
      }
    }
  }

  private fun removeSkillFromScope(skillNode: SkillNode, scopeType: SkillScopeType) {
    val from = scopeType.toConfigScope()

    coroutineScope.launch {
      try {
        // Removes the skill from the chosen scope only, unlike uninstallSkill, which passes null
        // as the scope.
        skillsManager.uninstallSkill(skillNode.name, from)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        this@SkillPanelController.thisLogger().warn("Failed to remove skill '${skillNode.name}' from $from", e)
      } finally {
        refresh()
      }
    }
  }

  private fun uninstallSkill(skillNode: SkillNode) {
    // Nodes whose scopes are all bundled are never uninstalled.
    if (!skillNode.canUninstall) return

    val appliedDoNotAsk = when {
      // In unit test mode the dialog is skipped as if "do not ask" had been chosen.
      ApplicationManager.getApplication().isUnitTestMode -> {
        true
      }

      else -> {
        PropertiesComponent.getInstance()
          .getBoolean(STUDIOBOT_V2_SKILLS_UNINSTALL_DO_NOT_ASK_KEY, false)
      }
    }

    coroutineScope.launch {
      if (!appliedDoNotAsk) {
        // The dialog runs on the EDT dispatcher; declining returns before the try, so nothing is
        // removed and no reload is requested.
        val result = withContext(edtDispatcher) { buildUninstallSkillConfirmationDialog().ask(project) }
        if (!result) return@launch
      }
      try {
        skillsManager.uninstallSkill(skillNode.name, null)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        this@SkillPanelController.thisLogger().warn("Failed to uninstall skill '${skillNode.name}'", e)
      } finally {
        refresh()
      }
    }
  }

  private fun toggleSkill(skillNode: SkillNode) {
    // The new value comes from the node's current flag; the call runs synchronously on the
    // caller's thread and always requests a reload afterwards.
    val newStatus = !skillNode.isEnabled
    try {
      skillsManager.setSkillEnabled(skillNode.name, newStatus)
    } catch (e: Exception) {
      thisLogger().warn("Failed to toggle skill '${skillNode.name}'", e)
    } finally {
      refresh()
    }
  }

  private fun Skill.toSkillNode(scopeOptions: PersistentList<SkillScopeUiState>): SkillNode {
    // Files are the direct non-directory children of the skill file's folder; an unresolvable
    // parent gives an empty list.
    val parentDir = location.parent?.let { VirtualFileManager.getInstance().findFileByNioPath(it) }
    val files = parentDir?.children
      ?.filter { !it.isDirectory }
      ?.map { SkillFileNode(name = it.name, path = it.toNioPath()) }
      ?.toPersistentList() ?: persistentListOf()
    // Only skills that exist outside bundled locations can be uninstalled.
    val canUninstall = scopeOptions.any { !it.isBundled }
    return SkillNode(
      name = frontmatter.name,
      description = frontmatter.description,
      isEnabled = this.isEnabled,
      scopeOptions = scopeOptions,
      location = location,
      files = files,
      author = frontmatter.metadata?.author,
      scopeDropdownUiState = buildScopeDropdownUiState(scopeOptions),
      canUninstall = canUninstall
    )
  }

  /**
   * PROJECT_ROOT maps to PROJECT, USER_HOME and IDE to GLOBAL, and any other scope or a null
   * source to null.
   */
  private fun SkillSource?.toSkillScopeUiState(): SkillScopeUiState? {
    this ?: return null
    val skillScopeType = when (scope) {
      ConfigScope.PROJECT_ROOT -> SkillScopeType.PROJECT
      ConfigScope.USER_HOME, ConfigScope.IDE -> SkillScopeType.GLOBAL
      else -> return null
    }

    val skillScopeDisplayName = when (skillScopeType) {
      SkillScopeType.PROJECT -> V2Bundle.message("sml.studiobot.v2.skills.scope.project")
      SkillScopeType.GLOBAL -> V2Bundle.message("sml.studiobot.v2.skills.scope.global")
    }

    val skillScopeFolderPath = folder.path?.let { folderPath ->
      when (scope) {
        // The escaped dollar yields a literal placeholder, e.g. folder "skills" becomes
        // "$PROJECT_HOME/skills"; IDE scope gets no path.
        ConfigScope.PROJECT_ROOT -> "${"$"}PROJECT_HOME/$folderPath"
        ConfigScope.USER_HOME -> "${"$"}USER_HOME/$folderPath"
        else -> null
      }
    }

    // An instance counts as bundled when it comes from the IDE scope or the BUILT_IN folder.
    return SkillScopeUiState(
      type = skillScopeType,
      displayName = skillScopeDisplayName,
      folderPath = skillScopeFolderPath,
      isBundled = this.scope == ConfigScope.IDE || folder == SkillFolder.BUILT_IN,
    )
  }

  /**
   * Reads the Markdown content for the selected skill location and updates the UI state.
   *
   * The document body is extracted from the raw markdown and mapped with [MarkdownUiStateMapper]; the
   * state is only updated if the skill is still selected.
   */
  private fun loadSkillContent(skillNode: SkillNode) {
    coroutineScope.launch {
      // A missing file or document yields an empty string rather than an error.
      val content = readAction {
        VirtualFileManager.getInstance().findFileByNioPath(skillNode.location)?.let { file ->
          FileDocumentManager.getInstance().getDocument(file)?.text
        }
      }.orEmpty()
      val markdownNodes = markdownUiStateMapper.map(SkillParser.extractBodyText(content))
      // Comparing by location drops results that arrive after the user has selected another skill.
      _uiState.update { state ->
        if (state.selectedSkill?.location == skillNode.location) {
          state.copy(selectedSkillMarkdownContent = markdownNodes)
        } else {
          state
        }
      }
    }
  }
}
