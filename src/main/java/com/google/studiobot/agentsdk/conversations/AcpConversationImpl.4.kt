package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.utils.catchAndLog
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AcpConversationImpl
  : Disposable, ManagedConversation, AcpConversation {

  @Deprecated("Use computeJsonBundle instead")
  override suspend fun saveConversationTo(directory: Path) {
    checkNotDeleted()
    val currentState = state.value
    saveConversation(currentState, directory)
    withContext(Dispatchers.IO) {
      // Only a DefaultBlobFactory exposes a storage location; with other factories no blobs are
      // copied.
      val factory = blobFactory as? DefaultBlobFactory
      val currentBlobsDir = factory?.storageLocation
      if (currentBlobsDir != null && Files.exists(currentBlobsDir)) {
        val targetBlobsDir = directory.resolve("blobs")
        // Skips copying when the blobs already live in the target folder.
        if (currentBlobsDir != targetBlobsDir) {
          if (!Files.exists(targetBlobsDir)) {
            Files.createDirectories(targetBlobsDir)
          }
          Files.walk(currentBlobsDir).use { stream ->
            stream.filter { !Files.isDirectory(it) }.forEach { source ->
              val relative = currentBlobsDir.relativize(source)
              val target = targetBlobsDir.resolve(relative)
              // Recreates nested subfolders of the relative path before copying.
              target.parent?.let { parent ->
                Files.createDirectories(parent)
              }
              // Overwrites blobs left by an earlier save into the same directory.
              Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
            }
          }
        }
      }
    }
  }


  override suspend fun rename(newTitle: String) {
    checkNotDeleted()
    // Any running title job is cancelled, and the title is marked custom, before the new title is
    // stored.
    cancelTitleComputingJobAndSetStatus(hasCustomTitle = true)
    title.update { newTitle }
  }

  private val isTitleComputing = AtomicBoolean(false)

  @Volatile private var titleComputationJob: Job? = null

  private fun cancelTitleComputingJobAndSetStatus(hasCustomTitle: Boolean) {
    titleComputationJob?.cancel()
    titleComputationJob = null
    isTitleComputing.set(false)
    this.hasCustomTitle.update { hasCustomTitle }
  }

  private fun clearTitleState() {
    cancelTitleComputingJobAndSetStatus(hasCustomTitle = false)
  }

  /**
   * Reattaches the conversation by clearing the ephemeral state, starting title
   * computation if needed and saving the current state.
   */
  override suspend fun reattach() {
    ephemeral = false
    maybeComputeTitle()
    saveConversation(state.value)
  }

  override suspend fun shutdown(save: Boolean) {
    // Prevent double shutdown using the conversation state mutex
    val alreadyClosed = conversationStateMutex.withLock {
      // Checking and setting CLOSED under the mutex makes shutdown run its cleanup only once.
      if (conversationStatus.value == InternalConversationStatus.CLOSED) {
        true
      } else {
        conversationStatus.value = InternalConversationStatus.CLOSED
        false
      }
    }

    if (alreadyClosed) {
      return
    }

    // Wrap in NonCancellable to ensure cleanup completes even if the caller
    // is cancelled.
    withContext(NonCancellable) {
      // Cancel background jobs
      autoSaveJob.cancelAndJoin()

      // Stop current session and wait for cleanup
      stop()

      // delete passes false, so a conversation being removed is never written out again.
      if (save) {
        saveConversation(state.value)
      }

      // Shutdown dispatcher
      eventDispatcher.shutdown()

      // Cancel scope
      scope.cancel()
    }
  }

  private val _isDeleted = MutableStateFlow(false)

  @OptIn(ExperimentalPathApi::class)
  override suspend fun delete() {
    // Only the first caller flips the flag and performs the delete; later or concurrent calls
    // return at once.
    if (!_isDeleted.compareAndSet(false, true)) {
      return
    }

    // Initiate shutdown first so no more events or state changes happen
    shutdown(save = false)

    // 0. Cancel pending authentication
    authController.cancelPendingAuth()

    try {
      // 1. Cancel active session
      val session = activeSession
      val handler = sessionHandler
      if (session != null && handler != null) {
        handler.cancelPrompt(session)
      }
    } catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      LOG.warn("Error during delete of AcpConversationImpl", e)
    } finally {
      // Runs even when cancelPrompt throws or is cancelled, so session state is always cleared.
      clearSessionState()
    }

    catchAndLog {
      // 2. Delete persistence directory
      val persistenceDir = computeStorageLocation()
      // A missing location is skipped rather than treated as an error.
      if (Files.isDirectory(persistenceDir)) {
        persistenceDir.deleteRecursively()
      }
    }
  }

  private val LOG = Logger.getInstance(AcpConversationImpl::class.java)
}
