/*
 * Keeps the project's conversations in an insertion-ordered map, and every read or write of that
 * map holds its lock. When the service is constructed, it launches `loadAll`, which reads each
 * subfolder of the storage folder. Loading, creating, adopting, importing and deleting all follow
 * the same order: change the map, notify the message-bus listeners, then call `publish`. `publish`
 * pushes a newest-first snapshot into the state flow. Events from every conversation reach the
 * global listeners through the environment's event sink. On dispose, every conversation is shut
 * down, and ephemeral ones are shut down without saving.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.PromptSections
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.isDirectory
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * `Loading` lasts until a first `publish`, which is normally the one at the end of `loadAll`.
 */
sealed interface ConversationsState {
  data object Loading : ConversationsState

  data class Loaded(val conversations: List<ManagedConversation>) : ConversationsState
}

/** Told, on the project's message bus, when conversations come and go. */
interface ConversationManagerListener {
  /**
   * The bodies are empty by default, so a listener overrides only the callbacks it needs.
   */
  fun onConversationCreated(conversation: Conversation) = Unit

  fun onConversationLoaded(conversation: Conversation) = Unit

  fun onConversationDeleted(conversation: Conversation) = Unit

  companion object {
    /**
     * The publisher comes from `syncPublisher`, so listeners run on the thread that publishes.
     */
    @JvmField val TOPIC = Topic("Conversations", ConversationManagerListener::class.java)
  }
}

/**
 * The project's conversations with the built-in agent: created, listed (newest first), loaded from
 * the conversation storage at start, exported and imported as JSON bundles, and deleted.
 */
@Service(Service.Level.PROJECT)
class ConversationManager(private val project: Project, private val scope: CoroutineScope) : Disposable {
  /**
   * A copy-on-write list lets listeners be added or removed while an event is being forwarded,
   * without a `ConcurrentModificationException`.
   */
  private val globalListeners = CopyOnWriteArrayList<ConversationListener>()
  /**
   * The sink passes each event to every global listener. Because `IdeAgentEnvironment` wraps this
   * sink in an asynchronous `SafeEventDispatcher`, listeners run on that dispatcher's thread.
   */
  private val environment: AgentEnvironment = IdeAgentEnvironment(project) { event -> globalListeners.forEach { it.onEvent(event) } }
  /**
   * Iteration follows insertion order, and putting an existing key again keeps its place.
   * `publish` reverses this order, so the most recently inserted conversation is listed first.
   */
  private val conversations = LinkedHashMap<String, ManagedConversation>()
  private val _conversationsState = MutableStateFlow<ConversationsState>(ConversationsState.Loading)
  val conversationsState: StateFlow<ConversationsState> = _conversationsState

  private val publisher: ConversationManagerListener
    get() = project.messageBus.syncPublisher(ConversationManagerListener.TOPIC)

  /**
   * The path is resolved again on every access. Here the provider is null, so the path is the
   * project data path's `conversations` folder.
   */
  private val storage
    get() = getConversationStorage(project, environment.conversationStoragePathProvider)

  init {
    // Runs in the service scope, so construction does not wait for loading to finish.
    scope.launch { loadAll() }
  }

  private suspend fun loadAll() {
    // `use` closes the directory stream. Plain files in the storage folder are ignored, and only
    // subfolders are loaded.
    val folders = withContext(Dispatchers.IO) { Files.list(storage).use { s -> s.filter { it.isDirectory() }.toList() } }
    // A folder whose load throws is logged and skipped, as is a load that returns null. One bad
    // folder therefore does not stop the others from loading.
    val loaded =
      folders.mapNotNull { folder ->
        runCatching {
          // An ACP agent's conversation keeps its agent in the metadata; the built-in agent's keeps none.
          if (AcpConversationImpl.readMetadata(folder)?.agentMetadata != null) scope.loadAcpConversation(null, folder, environment, project, scope, Clock.System)
          else scope.loadConversation(null, folder, environment, project, scope, Clock.System)
        }
          .onFailure { thisLogger().warn("Failed to load conversation from $folder", it) }
          .getOrNull()
      }
    // Sorting oldest-modified first before insertion means the reversed list in `publish` is
    // newest first. For example, folders modified at 10, 30 and 20 are inserted as 10, 20, 30 and
    // published as 30, 20, 10.
    synchronized(conversations) { loaded.sortedBy { it.metadata.value.timestamps.lastModificationTime }.forEach { conversations[it.id] = it } }
    // Listeners are told in the order the folders were listed, not in sorted order.
    loaded.forEach { publisher.onConversationLoaded(it) }
    publish()
  }

  private suspend fun publish() {
    // The list is copied while the lock is held, so later changes to the map do not alter a
    // published state.
    _conversationsState.value = ConversationsState.Loaded(synchronized(conversations) { conversations.values.reversed() })
  }

  fun getConversation(id: String): ManagedConversation? = synchronized(conversations) { conversations[id] }

  suspend fun createConversation(agentConfiguration: AgentConfiguration = AgentConfigurations.DEFAULT): ManagedConversation =
    create(agentConfiguration, ephemeral = false)

  /** A conversation that is not saved until [reattach] makes it a normal one. */
  suspend fun createEphemeralConversation(agentConfiguration: AgentConfiguration): ManagedConversation =
    create(agentConfiguration, ephemeral = true)

  /**
   * `DefaultConversation` receives the manager's environment through `adopt`.
   */
  private suspend fun create(agentConfiguration: AgentConfiguration, ephemeral: Boolean): ManagedConversation =
    adopt { DefaultConversation(agentConfiguration, project, it, scope, ephemeral = ephemeral) }

  /** Lists a conversation that [create] makes with this manager's environment, as an ACP agent's. */
  internal suspend fun <C : ManagedConversation> adopt(create: (AgentEnvironment) -> C): C {
    val conversation = create(environment)
    synchronized(conversations) { conversations[conversation.id] = conversation }
    publisher.onConversationCreated(conversation)
    publish()
    return conversation
  }

  /**
   * Returns null for an unknown id. The conversation list is not republished.
   */
  suspend fun reattach(id: String): ManagedConversation? = getConversation(id)?.also { it.reattach() }

  suspend fun deleteConversation(id: String) {
    // The entry is removed under the lock before `delete`, so lookups stop finding it. An unknown
    // id returns without notifying anyone.
    val conversation = synchronized(conversations) { conversations.remove(id) } ?: return
    conversation.delete()
    publisher.onConversationDeleted(conversation)
    publish()
  }

  /** The conversation as one JSON object: `{"metadata": …, "steps": […]}`. */
  suspend fun saveConversationBundle(conversation: ManagedConversation): String? {
    // The export gives two JSON strings. Parsing them back into elements embeds them as JSON in
    // the bundle rather than as quoted strings.
    val (metadata, steps) = conversation.getExportMetadataAndSteps()
    val json = DefaultConversation.json
    return buildJsonObject {
      put("metadata", json.parseToJsonElement(metadata))
      put("steps", json.parseToJsonElement(steps))
    }.toString()
  }

  /** Stores a bundle that [saveConversationBundle] wrote as a new conversation, and loads it. */
  suspend fun importConversationBundle(bundle: String): ManagedConversation? {
    val json = DefaultConversation.json
    // The bundle must be a JSON object with `metadata` and `steps` keys. `jsonObject` throws if it
    // is not an object, and `getValue` throws if a key is missing.
    val root = json.parseToJsonElement(bundle).jsonObject
    val metadata = root.getValue("metadata").jsonObject
    // A fresh id means an import never overwrites an existing conversation. Importing the same
    // bundle twice gives two conversations.
    val id = UUID.randomUUID().toString()
    val directory = withContext(Dispatchers.IO) { Files.createDirectories(storage.resolve(id)) }
    // The metadata is decoded only to rebuild the agent configuration that the persisted steps are
    // written with.
    val agentConfiguration = AgentConfigurations.fromData(json.decodeFromString<PersistedMetadata>(metadata.toString()).agentConfiguration)
    scope.persistImportedConversation(
      JsonObject(metadata + ("id" to JsonPrimitive(id))).toString(),
      getAllToolSets(environment.toolsProviders, project),
      agentConfiguration,
      root.getValue("steps").toString(),
      directory,
    )
    // The conversation is read back from disk the same way startup does. A null load returns null
    // before anything is registered or announced.
    val conversation = scope.loadConversation(null, directory, environment, project, scope, Clock.System) ?: return null
    synchronized(conversations) { conversations[conversation.id] = conversation }
    publisher.onConversationLoaded(conversation)
    publish()
    return conversation
  }

  fun addGlobalConversationListener(listener: ConversationListener) {
    globalListeners += listener
  }

  fun removeGlobalConversationListener(listener: ConversationListener) {
    globalListeners -= listener
  }

  /** Saves every conversation as the project closes. */
  override fun dispose() = runBlocking {
    // The list is copied under the lock, and the conversations are shut down outside it.
    // `runBlocking` holds the disposing thread until every shutdown has finished.
    synchronized(conversations) { conversations.values.toList() }.forEach { it.shutdown(save = !it.isEphemeral) }
  }

  companion object {
    fun getInstance(project: Project): ConversationManager = project.getService(ConversationManager::class.java)
  }
}

/** The IDE as the conversations see it: the registered providers, the models, the editor. */
private class IdeAgentEnvironment(private val project: Project, sink: (ConversationEvent) -> Unit) : AgentEnvironment {
  /**
   * Extension lists are read on each access, so providers registered later are seen.
   */
  override val toolsProviders: List<ToolsProvider>
    get() = ToolsProvider.EP_NAME.extensionList
  override val moduleMetadataProviders: List<ModuleMetadataProvider>
    get() = ModuleMetadataProvider.EP_NAME.extensionList
  override val agentsMdFileProviders: List<AgentsMdFileProvider>
    get() = AgentsMdFileProvider.EP_NAME.extensionList
  override val userPromptSectionProviders: List<UserPromptSectionProvider> = emptyList()
  override val projectStructureContextProviders: List<ProjectStructureContextProvider> = emptyList()
  override val skillRegistry: SkillRegistry
    get() = SkillRegistry.getInstance(project)
  override val modelApiProviders: List<ModelApiProvider>
    get() = ModelApiProvider.EP_NAME.extensionList
  /**
   * Built once, when the environment is constructed.
   */
  override val defaultPromptSections: PromptSections =
    mapOf(
      PromptSectionType.PERSONA to "You are an AI coding agent working in the user's IDE on the project at ${project.basePath}.",
      PromptSectionType.SYSTEM_INSTRUCTIONS to "Answer the user's questions and carry out their tasks with the tools you have.",
    )
  override val modelSetSettings: ModelSetManager
    get() = ModelSetManager.getInstance()
  /**
   * Null makes `getConversationStorage` fall back to the project data path.
   */
  override val conversationStoragePathProvider: ConversationStoragePathProvider? = null
  override val eventSink = SafeEventDispatcher(false, sink)
  override val disableTitleComputation = false
  override val disableToolTimeoutMonitor = false
  override val disableAsynchronousEventDispatch = false

  override fun isProduction() = true

  /**
   * The first selected editor's file, or null when no editor is selected.
   */
  override fun getCurrentEditorFile(): VirtualFile? = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
}
