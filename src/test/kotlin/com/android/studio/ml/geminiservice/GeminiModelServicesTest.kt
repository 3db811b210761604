/*
 * Opens a project that holds one Kotlin file and gets GeminiModelServices from it as a project
 * service. renameWithStudioBot gets the PSI file, its MIME type, the code, the name to rename and
 * the names to exclude. renameWithCodeCompletion gets the code before and after the spot where the
 * name goes. Both return a set of names with metrics.
 */
package com.android.studio.ml.geminiservice

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** Rename suggestions through the project service plugin.xml registers, answered by the stand-in model. */
class GeminiModelServicesTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `names for a Kotlin identifier come back without the excluded name and without keywords`(): Unit = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val code = "fun compute(x: Int): Int {\n  val total = x * 2\n  return total\n}\n"
    val file = dir.resolve("Compute.kt").also { it.writeText(code) }
    val project = StandInIde.openProject(dir).first
    try {
      val services = project.getService(GeminiModelServices::class.java)
      val psiFile = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(file)!!)!!
      // "total" is both the identifier and the only excluded name, so it must not come back.
      val (names, metrics) = services.renameWithStudioBot(psiFile, "text/x-kotlin", code, "total", listOf("total"))
      // The stand-in answers with the prompt's words; "fun", "val" and "return" are Kotlin keywords.
      assertEquals(setOf("compute", "x", "Int"), names)
      // The prompt holds the code plus other text, so its size exceeds the code's length.
      assertEquals(true, metrics.promptSize > code.length)

      // The prefix ends at "val ", where the new name goes, and the suffix continues after it; the
      // keywords "fun" and "val" are not in the result.
      val (completions, _) = services.renameWithCodeCompletion("text/x-kotlin", "fun compute(x: Int): Int {\n  val ", " = x * 2\n}")
      assertEquals(setOf("compute", "Int"), completions)
    } finally {
      // In finally, so a failed assertion still disposes the project.
      project.dispose()
    }
  }
}
