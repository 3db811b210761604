package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.utils.catchAndLog
import com.google.studiobot.datamodel.data.BlobFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isDirectory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultConversation(
  private val delegate: ConversationDelegate,
  private val blobFactory: BlobFactory,
  eventDispatcher: SafeEventDispatcher<ConversationEvent>? = null,
  private val initialTitle: String? = null,
  private val initialTitleIsCustom: Boolean = false,
) : ManagedConversation {
  private val autoSaveJob: Job
  private val eventDispatcher = eventDispatcher ?: SafeEventDispatcher<ConversationEvent>()
  private val conversationStateMutex = Mutex()
  private val scope =
    CoroutineScope(Dispatchers.IO + CoroutineName("DefaultConversation-${delegate.uuid}"))
  /** Whether this conversation is ephemeral. Cleared by [reattach]. */
  private var ephemeral: Boolean = false
  private val _isDeleted = MutableStateFlow(false)
  private val conversationStatus =
    MutableStateFlow<InternalConversationStatus>(InternalConversationStatus.OPEN)
  /** The title of this conversation. Also updated by the rename function. */
  private val title = MutableStateFlow(initialTitle)
  /** Whether or not this conversation has a custom title */
  private val hasCustomTitle = MutableStateFlow(initialTitleIsCustom)
  @Volatile private var titleComputationJob: Job? = null
  private val isTitleComputing = AtomicBoolean(false)

  override suspend fun rename(newTitle: String) {
    checkNotDeleted()
    // Stops any running title computation and marks the title as custom before setting it.
    cancelTitleComputingJobAndSetStatus(/* isCustomTitle= */ true)
    title.update { newTitle }
  }

  private fun cancelTitleComputingJobAndSetStatus(isCustomTitle: Boolean) {
    titleComputationJob?.cancel()
    titleComputationJob = null
    isTitleComputing.set(false)
    hasCustomTitle.update { isCustomTitle }
  }

  private fun clearTitleState() {
    cancelTitleComputingJobAndSetStatus(/* isCustomTitle= */ false)
  }

  override suspend fun reattach() {
    ephemeral = false
    maybeComputeTitle()
    saveConversation(state = state.value)
  }
  /**
   * Shuts down the conversation, releasing owned resources. Does nothing if the conversation is
   * already closed.
   */
  override suspend fun shutdown(save: Boolean) {
    // The status check and the switch to CLOSED happen under the same lock, so only one caller
    // runs the shutdown steps and any later or concurrent call returns here.
    if (
      conversationStateMutex.withLock {
          if (conversationStatus.value == InternalConversationStatus.CLOSED) {
            true
          } else {
            conversationStatus.value = InternalConversationStatus.CLOSED
            false
          }
        }
    ) {
      return
    }
    // NonCancellable lets the cleanup finish even if the calling coroutine is cancelled during
    // shutdown.
    withContext(NonCancellable) {
      // The auto-save job is stopped and awaited before the final save, so it cannot write after
      // or alongside that save.
      autoSaveJob.cancelAndJoin()
      stop()
      if (save) {
        saveConversation(state = state.value)
      }
      eventDispatcher.shutdown()
      scope.cancel()
    }
  }

  @OptIn(ExperimentalPathApi::class)
  override suspend fun delete() {
    // compareAndSet makes delete run once; repeated calls return immediately.
    if (!_isDeleted.compareAndSet(false, true)) return
    // The conversation is shut down without saving, since its storage is removed just after.
    shutdown(/* save= */ false)

    delegate.delete()
    catchAndLog {
      val persistenceDir = computeStorageLocation()
      if (persistenceDir.isDirectory()) {
        persistenceDir.deleteRecursively()
      }
    }
  }

  @Deprecated("Use computeJsonBundle instead")
  override suspend fun saveConversationTo(directory: Path) {
    checkNotDeleted()
    saveConversation(state.value, directory)
    // Copy the blob files into a "blobs" subdirectory of the target directory.
    withContext(Dispatchers.IO) {
      // Only a DefaultBlobFactory exposes a storage location; with any other factory no blobs are
      // copied.
      val sourceBlobsDir = (blobFactory as? DefaultBlobFactory)?.storageLocation
      if (sourceBlobsDir != null && Files.exists(sourceBlobsDir)) {
        val targetBlobsDir = directory.resolve("blobs")
        // Skips copying when the target blobs directory is the source itself.
        if (sourceBlobsDir != targetBlobsDir) {
          if (!Files.exists(targetBlobsDir)) Files.createDirectories(targetBlobsDir)
          Files.walk(sourceBlobsDir).use { stream ->
            stream.filter { !Files.isDirectory(it) }.forEach { file ->
              val relative = sourceBlobsDir.relativize(file)
              val target = targetBlobsDir.resolve(relative)
              // Parent directories are created for blobs nested below the source root.
              target.parent?.let { Files.createDirectories(it) }
              // Existing files in the target are overwritten.
              Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
            }
          }
        }
      }
    }
  }
}
