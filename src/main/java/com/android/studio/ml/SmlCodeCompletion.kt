package com.android.studio.ml

import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

class CompletionEvent {
  /** What asked for a completion. */
  enum class Trigger {
    USER,
  }
}

/** Code to complete at the cursor between [prefix] and [suffix]. */
data class SmlCodeCompletionRequest(
  val prefix: String,
  val suffix: String,
  val filePath: String,
  val mimeType: String,
  val isMultiline: Boolean,
  val additionalFiles: List<String>,
  val recentEdits: List<String>,
  val trigger: CompletionEvent.Trigger,
)

/** Code completion by the model assigned to the Fast slot. */
@Service(Service.Level.PROJECT)
class SmlCodeCompletionService {
  /** The model's completions of [request], one per line of its reply; empty without a model. Blocks until the reply. */
  fun complete(request: SmlCodeCompletionRequest): List<String> {
    val model = ModelSetManager.getInstance().getModel(ModelSlot.Fast) ?: return emptyList()
    val prompt = request.prefix + CURSOR + request.suffix
    val instruction = "Complete the ${request.mimeType} code at $CURSOR. Reply with one completion per line and nothing else."
    val reply = runBlocking { SimpleModelHandler(model).queryModel(prompt, instruction) } ?: return emptyList()
    return reply.lines().filter { it.isNotBlank() }
  }

  companion object {
    private const val CURSOR = "<CURSOR>"

    fun getInstance(project: Project): SmlCodeCompletionService = project.service()
  }
}
