/*
 * Runs journey actions, one journey file or several through a project-level service, each call
 * taking the coroutine scope it runs in.
 */
package com.android.studio.ml.journeys.run

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/** Runs journey tests and actions with the Journey agent in the chat. */
interface JourneyAgentExecutor {
  fun executeActions(project: Project, scope: CoroutineScope, actions: List<String>)

  fun executeFile(project: Project, scope: CoroutineScope, journeyFile: VirtualFile)

  fun executeFiles(project: Project, scope: CoroutineScope, journeyFiles: List<VirtualFile>)

  companion object {
    // Looks up the project's registered service for this interface.
    fun getInstance(project: Project): JourneyAgentExecutor = project.getService(JourneyAgentExecutor::class.java)
  }
}
