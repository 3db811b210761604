// Stand-in for Android Studio's layout renderer results: the image, the render log and the configuration rendered.
package com.android.tools.rendering

import com.android.ide.common.rendering.api.Result
import com.android.tools.configurations.Configuration
import java.awt.image.BufferedImage

enum class ProblemSeverity {
  INFO,
  WARNING,
  ERROR,
}

class RenderProblem(val severity: ProblemSeverity, val throwable: Throwable?)

class RenderLogger {
  val messages = mutableListOf<RenderProblem>()
  val missingClasses = mutableSetOf<String>()

  fun hasErrors() = missingClasses.isNotEmpty() || messages.any { it.severity == ProblemSeverity.ERROR }
}

class RenderContext(val configuration: Configuration)

class RenderResult(val logger: RenderLogger, val renderContext: RenderContext?, val renderResult: Result, val renderedImage: BufferedImage?)

interface RenderAsyncActionExecutor {
  enum class RenderingTopic {
    NOT_SPECIFIED,
    DYNAMIC_CHAT_RENDER,
  }
}
