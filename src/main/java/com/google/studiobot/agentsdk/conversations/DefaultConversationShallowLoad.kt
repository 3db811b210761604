// Kept out of the build: DefaultConversation's companion loaders as one piece wrote them, against a
// conversation constructor and trajectory persistence that the merged class does not have. The loader
// that the conversation manager uses is loadConversation in DefaultConversationLoad.kt.
package com.google.studiobot.agentsdk.conversations

object DefaultConversationShallowLoad {
    /** Creates a conversation from its persisted metadata. */
    suspend fun shallowLoad(
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata,
    ): DefaultConversation? = withContext(Dispatchers.IO) {
      // The trajectory reuses the conversation id as its own id.
      val conversationId = persistedMetadata.conversationId
      val trajectory =
        DefaultTrajectory(
          persistencePaths = persistedMetadata.persistencePaths,
          persistenceManager = environment.persistenceManager,
          project = project,
          scope = scope,
          trajectoryId = conversationId,
          trajectoryUpdaters =
            project.getServices(TrajectoryUpdater::class.java).toMutableList(),
          clock = clock,
          sourceControlHelper = environment.sourceControlHelper)

      val conversation = DefaultConversation(
        project = project,
        agentEnvironment = environment,
        trajectory = trajectory,
        moduleDynamicDiscoverer = ModuleDynamicDiscoverer(project, mutableSetOf()),
        agentsMdDynamicDiscoverer =
          AgentsMdDynamicDiscoverer(
            project, environment.agentsMdFileProviders, mutableSetOf()),
        listeners = CopyOnWriteArrayList(),
      )
      conversation
    }

    /** Loads a conversation from disk. */
    suspend fun load(
      directory: Path,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata? = null,
    ): DefaultConversation? =
      withContext(Dispatchers.IO) {
        // Deserialize the metadata
        val metadata = persistedMetadata ?: readMetadata(directory) ?: return@withContext null

        // Upgrade the conversation to the latest version if possible.
        if (metadata.version == 1) {
          // This rewrites steps and metadata on disk; the returned LoadResult is not used here.
          loadV1(directory, metadata, environment.payloadSerializer)
        }
        shallowLoad(project, environment, scope, clock, metadata)
      }

}
