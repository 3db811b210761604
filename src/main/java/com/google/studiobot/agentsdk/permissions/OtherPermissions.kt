/*
 * Defines the permissions that are not file permissions: a URL prefix rule set, a permission
 * granted only as a whole, shell-command prefixes, and MCP `server` or `server/tool` rules. Each
 * permission's `match` answers only requests of its own request class and returns null for any
 * other. It copies the stored lists into a `PatternPermissionState`, then asks that state to check
 * the excluded patterns before the included ones. Each request class names its permission and
 * builds its approval card through `grantOptions`. The card's "Always allow" option writes "*"
 * into that permission's stored rules through the checker. `SharedPermissions` holds the single
 * instances that the requests point to, so the stored rules are looked up under fixed ids such as
 * "execute" and "mcp".
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.PermissionChecker.Context
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The stored rules of [UrlPermission]: URL prefixes ("*" for all) always read or never read. */
@Serializable
@SerialName("urls")
data class UrlPermissionState(
  override val included: List<String> = emptyList(),
  override val excluded: List<String> = emptyList(),
) : PermissionState() {
  /**
   * An exclusion outranks an inclusion, so a URL matching both is denied; null means no rule
   * decides and the caller goes on to ask.
   */
  fun getDecision(url: String): PermissionDecision? =
    when {
      excluded.any { urlMatches(url, it) } -> PermissionDecision.DENIED
      included.any { urlMatches(url, it) } -> PermissionDecision.APPROVED
      else -> null
    }

  companion object {
    /**
     * With a pattern ".../docs", the URL ".../docs" matches exactly and ".../docs/a" matches as a
     * prefix ending at a path boundary. ".../docs2" does not match, because the pattern is trimmed
     * of trailing slashes and then one "/" is appended before the prefix test.
     */
    fun urlMatches(url: String, pattern: String): Boolean = pattern == "*" || url == pattern || url.startsWith(pattern.trimEnd('/') + "/")

    /**
     * Accepts any state type, converts it first, and returns a `UrlPermissionState`; `distinct`
     * keeps the first copy of a repeated URL, so adding a known URL leaves the list unchanged.
     */
    fun updateIncludedUrls(state: PermissionState, urls: List<String>): PermissionState =
      state.toUrlPermissionState().let { it.copy(included = (it.included + urls).distinct()) }

    fun updateExcludedUrls(state: PermissionState, urls: List<String>): PermissionState =
      state.toUrlPermissionState().let { it.copy(excluded = (it.excluded + urls).distinct()) }
  }
}

/**
 * Returns the same object when it already is a URL state; otherwise only its two lists are carried
 * over into a new one.
 */
fun PermissionState.toUrlPermissionState(): UrlPermissionState = this as? UrlPermissionState ?: UrlPermissionState(included, excluded)

/** A permission that is granted or not as a whole ("*" in its rules), such as one ACP tool. */
class SimplePermission(id: String, name: String, description: String, icon: ToolIconEnum, val isToolPermission: Boolean = false) :
  Permission(id, name, description, icon) {
  // Only a request for this very permission, compared by id, is decided here, and only a stored
  // "*" pattern counts, so other patterns in the state have no effect.
  override suspend fun match(context: Context, request: PermissionRequest, state: PermissionState): PermissionDecision? =
    if (request !is SimplePermissionRequest || request.permission.id != id) null
    else PatternPermissionState(state.included, state.excluded).getDecision { it == "*" }

  // The request carries its permission, which is used both as the one associated permission and
  // for the id test in `match`.
  class SimplePermissionRequest(val permission: SimplePermission) : AbstractPermissionRequest() {
    override fun displayName(): String = "The agent wants permission: ${permission.displayName}"

    override fun associatedPermissions(context: Context): List<Permission> = listOf(permission)

    override suspend fun getApprovalOptions(context: Context, brief: Boolean): ApprovalOptions =
      grantOptions(context, this, permission, permission.icon, "The agent needs your permission: ${permission.hint}", brief)
  }
}

/** Running shell commands; rules are command prefixes. */
class ExecutePermission(id: String, displayName: String, hint: String) : Permission(id, displayName, hint, ToolIconEnum.EXECUTE) {
  /**
   * The command is trimmed before the prefix test, so a rule "./gradlew" matches " ./gradlew
   * build" and a stored "*" matches any command.
   */
  override suspend fun match(context: Context, request: PermissionRequest, state: PermissionState): PermissionDecision? =
    if (request !is ExecutePermissionRequest) null
    else PatternPermissionState(state.included, state.excluded).getDecision { it == "*" || request.command.trim().startsWith(it) }

  class ExecutePermissionRequest(val command: String, val shell: String? = null, val workDir: File? = null, val toolName: String? = null) :
    AbstractPermissionRequest() {
    /**
     * A new description object is built on each read; the working-directory line is present only
     * when `workDir` is set.
     */
    override val supervisionRequest: SupervisionRequest
      get() =
        object : SupervisionRequest {
          override suspend fun getPromptDescription(project: Project): String =
            "Operation: Execute command\nCommand: $command" + (workDir?.let { "\nWorking directory: $it" } ?: "")
        }

    override fun displayName(): String = "The agent wants permission to run `$command`"

    /**
     * The shared instance is returned, so the checker looks up rules under its id and a rule
     * stored through "Always allow" applies to every command request.
     */
    override fun associatedPermissions(context: Context): List<Permission> = listOf(SharedPermissions.EXECUTE_PERMISSION)

    override suspend fun getApprovalOptions(context: Context, brief: Boolean): ApprovalOptions =
      grantOptions(context, this, SharedPermissions.EXECUTE_PERMISSION, ToolIconEnum.EXECUTE, "The agent needs your permission to run `$command`.", brief)
  }
}

/** Calling tools of MCP servers; rules are `server` or `server/tool`. */
class McpPermission(id: String, displayName: String, hint: String) : Permission(id, displayName, hint, ToolIconEnum.EXECUTE) {
  /**
   * A rule matches a whole server by its name alone or one tool by "server/tool"; with rule "s", a
   * call to tool "t" of server "s" is approved.
   */
  override suspend fun match(context: Context, request: PermissionRequest, state: PermissionState): PermissionDecision? =
    if (request !is McpPermissionRequest) null
    else PatternPermissionState(state.included, state.excluded).getDecision { it == "*" || it == request.serverName || it == "${request.serverName}/${request.toolName}" }

  class McpPermissionRequest(val serverName: String, val toolName: String) : AbstractPermissionRequest() {
    override fun displayName(): String = "The agent wants permission to call $toolName of $serverName"

    override fun associatedPermissions(context: Context): List<Permission> = listOf(SharedPermissions.MCP_PERMISSION)

    /**
     * As with commands, the shared MCP permission is the one that "Always allow" widens, so it
     * then covers every server and tool.
     */
    override suspend fun getApprovalOptions(context: Context, brief: Boolean): ApprovalOptions =
      grantOptions(context, this, SharedPermissions.MCP_PERMISSION, ToolIconEnum.EXECUTE, "The agent needs your permission to call `$toolName` of $serverName.", brief)
  }
}

/** Allow once, deny once, or always allow [permission] as a whole. */
private fun grantOptions(context: Context, request: AbstractPermissionRequest, permission: Permission, icon: ToolIconEnum, header: String, brief: Boolean) =
  ApprovalOptionsImpl(
    context.project, request, permission, context.checker, icon, header, "", if (brief) "" else "Allow?", {},
    listOf(
      ApprovalOptionImpl("Allow", "Allow this once, but ask again next time", prominent = true) { PermissionDecision.APPROVED },
      ApprovalOptionImpl("Do not allow", "Don't allow this time, but ask again next time") { PermissionDecision.DENIED },
      ApprovalOptionImpl("Always allow", "Always allow: ${permission.displayName}") {
        // The permission's current rules gain "*" and become a `PatternPermissionState`; its
        // excluded patterns are kept, and since exclusions are checked first they still deny.
        // `updateState` also saves the change to the project's settings file.
        context.checker.updateState(permission) { PatternPermissionState(it.included + "*", it.excluded) }
        // Besides storing the rule, the current request is approved at once.
        PermissionDecision.APPROVED
      },
    ),
  )

/** The permissions every agent shares, by id. */
object SharedPermissions {
  // Read and delete permissions cover every file type, while writing is split between two
  // permissions.
  private val ALL_TYPES = FilePermission.FileType.entries.toSet()
  val READ_PROJECT_FILE_PERMISSION =
    FilePermission("read_project_file", "Read project files", "Read files inside the project", FilePermission.FileOperation.READ, ALL_TYPES, true)
  val READ_FILE_PERMISSION = FilePermission("read_file", "Read any file", "Read files anywhere", FilePermission.FileOperation.READ, ALL_TYPES, false)
  // Writing regular project files and writing executable ones are separate permissions, each
  // limited to its one file type.
  val WRITE_PROJECT_FILE_PERMISSION =
    FilePermission("write_project_file", "Write project files", "Edit files inside the project", FilePermission.FileOperation.WRITE, setOf(FilePermission.FileType.REGULAR), true)
  val WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION =
    FilePermission("write_executable_project_file", "Write executable project files", "Edit scripts inside the project", FilePermission.FileOperation.WRITE, setOf(FilePermission.FileType.EXECUTABLE), true)
  val DELETE_PROJECT_FILE_PERMISSION =
    FilePermission("delete_project_file", "Delete project files", "Delete files inside the project", FilePermission.FileOperation.DELETE, ALL_TYPES, true)
  // Collects the five file permissions declared above.
  val FILE_PERMISSIONS =
    listOf(READ_PROJECT_FILE_PERMISSION, READ_FILE_PERMISSION, WRITE_PROJECT_FILE_PERMISSION, WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, DELETE_PROJECT_FILE_PERMISSION)
  // Uses the default `isToolPermission` of false, as the web search permission does.
  val ACCESS_GIT_IGNORED_FILES_PERMISSION =
    SimplePermission("access_git_ignored_files", "Access git-ignored files", "read files that git ignores", ToolIconEnum.FILE)
  val WEB_SEARCH_PERMISSION = SimplePermission("web_search", "Search the web", "search the web", ToolIconEnum.WEB)
  // `ExecutePermissionRequest.associatedPermissions` returns this instance, so command rules are
  // stored under id "execute".
  val EXECUTE_PERMISSION = ExecutePermission("execute", "Run commands", "Run shell commands")
  // `McpPermissionRequest.associatedPermissions` returns this instance, so MCP rules are stored
  // under id "mcp".
  val MCP_PERMISSION = McpPermission("mcp", "Call MCP tools", "Call tools of MCP servers")
  val READ_URL_PERMISSION = UrlPermission("read_url", "Read URLs", "Read web pages")
}
