/*
 * Checks three rules directly, without a conversation. The first is how ReplacementChunkProcessor
 * treats a target that occurs more than once. The second is how AiExcludeService reads .aiexclude
 * patterns in an opened project. The third is how FilePermission classifies a file with its
 * execute bit set. Only the .aiexclude test opens a project, and it disposes the project at the
 * end.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.write.ApplyReplacementsConfig
import com.google.aiplugin.agents.tools.write.ReplacementChunk
import com.google.aiplugin.agents.tools.write.ReplacementChunkProcessor
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus.NOT_EXCLUDED
import com.google.studiobot.agentsdk.permissions.FilePermission
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

class ToolRulesTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `a repeated target is refused unless allowed or narrowed to lines`() {
    val text = "a = 1\nb = 1\nc = 1\n"
    // Every call uses the same three-line text, a default config and an empty last argument, so
    // the results differ only by chunk.
    fun apply(chunk: ReplacementChunk) = ReplacementChunkProcessor.handleReplaceFileContent(text, listOf(chunk), ApplyReplacementsConfig(), "")
    // The target = 1 occurs on all three lines, so without narrowing there is no after text and
    // the error names 3 occurrences.
    val repeated = apply(ReplacementChunk("= 1", "= 2"))
    assertNull(repeated.diffInfo.after)
    assertEquals("Chunk 1: the target content occurs 3 times; narrow it with startLine/endLine or set allowMultiple.", repeated.errorMessage)
    // startLine and endLine of 2 limit the match to b = 1, giving a = 1, b = 2, c = 1.
    assertEquals("a = 1\nb = 2\nc = 1\n", apply(ReplacementChunk("= 1", "= 2", startLine = 2, endLine = 2)).diffInfo.after)
    assertEquals("a = 2\nb = 2\nc = 2\n", apply(ReplacementChunk("= 1", "= 2", allowMultiple = true)).diffInfo.after)
  }

  @Test
  fun `aiexclude patterns match names at any depth, folders, and re-included files`() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val folder = dir.resolve("app").createDirectories()
    // The file holds a comment line, a name pattern, a folder pattern and a negated pattern that
    // re-includes keep.key.
    Files.writeString(folder.resolve(".aiexclude"), "# secrets\n*.key\nbuild/\n!keep.key\n")
    Files.createDirectories(folder.resolve("src/build"))
    val project = StandInIde.openProject(folder).first
    val service = AiExcludeService.getInstance(project)
    assertEquals(EXCLUDED_BY_AIEXCLUDE, service.getExclusionStatus(folder.resolve("src/deep/a.key"), false))
    assertEquals(EXCLUDED_BY_AIEXCLUDE, service.getExclusionStatus(folder.resolve("src/build/Out.kt"), false))
    assertEquals(NOT_EXCLUDED, service.getExclusionStatus(folder.resolve("src/keep.key"), false))
    // src/build exists on disk as a folder, so build/ excludes src/build/Out.kt but not the file
    // src/build.kt.
    assertEquals(NOT_EXCLUDED, service.getExclusionStatus(folder.resolve("src/build.kt"), false))
    project.dispose()
  }

  @Test
  fun `a script with its execute bit set is written under the executable-file permission`() {
    val script = Files.writeString(dir.resolve("configure"), "#!/bin/sh\n").toFile().apply { setExecutable(true) }
    // A write to a file whose execute bit is set is classed as EXECUTABLE.
    assertEquals(FilePermission.FileType.EXECUTABLE, FilePermission.FileType.getFileType(script, FilePermission.FileOperation.WRITE))
  }
}
