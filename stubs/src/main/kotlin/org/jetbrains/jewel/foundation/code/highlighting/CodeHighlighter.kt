// Stand-in for Jewel's code highlighter and its composition local.
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface CodeHighlighter {
  fun highlight(code: String, language: String?): Flow<AnnotatedString>
}

/** Plain highlighter: the code comes back unstyled. */
object NoOpCodeHighlighter : CodeHighlighter {
  override fun highlight(code: String, language: String?): Flow<AnnotatedString> = flowOf(AnnotatedString(code))
}

val LocalCodeHighlighter = staticCompositionLocalOf<CodeHighlighter> { NoOpCodeHighlighter }
