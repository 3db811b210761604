package com.google.tools.aiplugin.editor.changereview.model

import com.android.studio.ml.vcs.CodeChangeService
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

class StructuredDiffCoverageTest {
  private fun revision(path: Path, text: String) = object : ContentRevision {
    override val content = text
    override val file = FilePath(path.toString())
  }

  @Test
  fun `chunk ids run over every hunk of every file, a new file's one hunk included`(@TempDir dir: Path) {
    // Points the IDE's system directory into the temporary folder before the project opens.
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val (project, _) = StandInIde.openProject(dir)
    val old = (1..30).joinToString("\n") { "line $it" }
    val edited = old.replace("line 2\n", "line two\n").replace("line 28", "line twenty-eight")
    val changes =
      CodeChangeService.getInstance(project).fromChanges(
        listOf(Change(revision(dir.resolve("A.kt"), old), revision(dir.resolve("A.kt"), edited)), Change(null, revision(dir.resolve("New.kt"), "class New\n")))
      )
    val coverage = StructuredDiffCoverage(changes)

    assertEquals(3, coverage.chunkCount)
    val (first, second, third) = coverage.getChunkUsages(listOf(0, 1, 2))!!
    assertEquals(listOf(1, 5, 1, 5), first.chunk.let { listOf(it.oldStart, it.oldLength, it.newStart, it.newLength) })
    assertEquals(25, second.chunk.oldStart)
    // An added file has no old side, so its one hunk has old length 0.
    assertEquals(dir.resolve("New.kt").toString() to 0, third.filePath to third.chunk.oldLength)
    // Id 3 is one past the last chunk, so the whole lookup gives null even though id 1 exists.
    assertNull(coverage.getChunkUsages(listOf(1, 3)))
    project.dispose()
  }
}
