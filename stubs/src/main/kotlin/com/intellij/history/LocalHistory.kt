// Stand-in for the IDE platform's local history: labelled actions, kept only as names.
package com.intellij.history

data class ActivityId(val providerId: String, val kind: String)

fun interface LocalHistoryAction {
  fun finish()
}

class LocalHistory private constructor() {
  /** The names of the actions started so far, newest last. */
  val actions = java.util.concurrent.CopyOnWriteArrayList<String>()

  fun startAction(name: String, activityId: ActivityId?): LocalHistoryAction {
    actions += name
    return LocalHistoryAction {}
  }

  companion object {
    private val instance = LocalHistory()

    @JvmStatic fun getInstance() = instance
  }
}
