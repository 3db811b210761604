// Stand-in for the IDE platform's progress API: ProgressIndicator (the text of a running task), Task and ProgressManager.
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
}

abstract class Task(val project: com.intellij.openapi.project.Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  abstract class Backgroundable(project: com.intellij.openapi.project.Project?, title: String) : Task(project, title)
}

/** Runs background tasks on a thread of their own. */
class ProgressManager private constructor() {
  fun run(task: Task) {
    Thread({ task.run(object : ProgressIndicator { override var text: String? = null }) }, task.title).start()
  }

  companion object {
    private val instance = ProgressManager()

    @JvmStatic fun getInstance(): ProgressManager = instance

    /** Cancellation is the coroutine's, so the check does nothing. */
    @JvmStatic fun checkCanceled() = Unit
  }
}
