package com.android.studio.ml.metrics

/** Tags the next document changes with the AI action that makes them, for the code-editing metrics. */
object AiCodeEditingActionListener {
  enum class CodeEditingAction {
    AI_CODE_GENERATION,
  }

  @Volatile
  var currentAction: CodeEditingAction? = null
    private set

  fun setCodeEditingAction(action: CodeEditingAction) {
    currentAction = action
  }
}
