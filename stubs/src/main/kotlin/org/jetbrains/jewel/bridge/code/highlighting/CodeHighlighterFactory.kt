// Stand-in for Jewel's bridge factory of project code highlighters.
package org.jetbrains.jewel.bridge.code.highlighting

import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter
import org.jetbrains.jewel.foundation.code.highlighting.NoOpCodeHighlighter

class CodeHighlighterFactory private constructor() {
  /**
   * Gives unstyled code in this stub, unlike Jewel's factory, which highlights with the IDE's
   * lexers.
   */
  fun createHighlighter(): CodeHighlighter = NoOpCodeHighlighter

  companion object {
    private val instance = CodeHighlighterFactory()

    @JvmStatic fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project): CodeHighlighterFactory = instance
  }
}
