/*
 * Asks the NextEditPredictor of a project, opened on a fresh temporary directory through
 * StandInIde, for a prediction from a prompt and one edit, and checks its model id and exact text.
 */
package com.google.tools.aiplugin.editor.prediction

import java.nio.file.Files
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.StandInIde

class NextEditPredictorTest {
  @Test
  fun `a prediction is the fast model's answer to the prompt`() = runBlocking {
    val (project, _) = StandInIde.openProject(Files.createTempDirectory("app"))
    val history = EditHistory(listOf(EditHistory.Edit("/app/A.kt", "val a = 1", "val count = 1")))
    // single() fails unless the flow emits exactly one value.
    val prediction = NextEditPredictor.getInstance(project).predict("Rename a to count", history).single()!!
    assertEquals("standin-1", prediction.modelId)
    assertEquals("You asked: \"Rename a to count\". That is 4 words; the main ones are Rename, count.", prediction.text)
    project.dispose()
  }
}
