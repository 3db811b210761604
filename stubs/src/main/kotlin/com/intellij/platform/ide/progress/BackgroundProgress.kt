// Stand-in for the IDE platform's withBackgroundProgress: runs the action, printing its title.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean = true, action: suspend CoroutineScope.() -> T): T {
  System.err.println("[progress] $title")
  return coroutineScope { action() }
}
