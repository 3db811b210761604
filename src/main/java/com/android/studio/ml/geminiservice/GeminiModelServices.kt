package com.android.studio.ml.geminiservice

import com.intellij.psi.PsiFile

/** Name suggestions from Gemini for the rename refactoring. */
interface GeminiModelServices {
  /** Names for the identifier between [prefix] and [suffix], from the code-completion service. */
  suspend fun renameWithCodeCompletion(mimeType: String, prefix: String, suffix: String): Pair<Set<String>, GeminiModelMetricsMetadata>

  /** Names for [targetName] in [codeContext], from the assistant's model; [exclusions] are names not to suggest. */
  suspend fun renameWithStudioBot(
    containingFile: PsiFile,
    mimeType: String,
    codeContext: String,
    targetName: String,
    exclusions: Collection<String>,
  ): Pair<Set<String>, GeminiModelMetricsMetadata>

  companion object {
    private val IDENTIFIER = Regex("[\\p{L}_][\\p{L}\\p{N}_]*")

    private val KOTLIN_KEYWORDS =
      setOf(
        "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in", "interface", "is", "null", "object",
        "package", "return", "super", "this", "throw", "true", "try", "typealias", "typeof", "val", "var", "when", "while",
      )

    private val JAVA_KEYWORDS =
      setOf(
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do",
        "double", "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof",
        "int", "interface", "long", "native", "new", "package", "private", "protected", "public", "return", "short", "static",
        "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while",
        "true", "false", "null", "_",
      )

    /** Whether [name] can name a declaration in a file of [mimeType]: an identifier that is not a keyword of its language. */
    fun isValidName(mimeType: String, name: String): Boolean {
      if (!IDENTIFIER.matches(name)) return false
      return when {
        "kotlin" in mimeType -> name !in KOTLIN_KEYWORDS
        "java" in mimeType -> name !in JAVA_KEYWORDS
        else -> true
      }
    }
  }
}

/** What is recorded of a suggestion request: the prompt's hash and size, and the model's latency in ms. */
class GeminiModelMetricsMetadata {
  var promptHash: Int = 0
  var promptSize: Int = 0
  var latency: Long = 0
}

/** The prompt texts of the rename suggestions. */
object AIPreambles {
  const val RENAME =
    "Suggest new names for the identifier that the user names, fitting the code around it. Reply with one name per line and nothing else."
  const val RENAME_EXCLUDE = "Do not suggest any of these names:"
  const val RENAME_TARGET = "Suggest names for"
  const val TRAILING_CODE = "The code around it:"
}
