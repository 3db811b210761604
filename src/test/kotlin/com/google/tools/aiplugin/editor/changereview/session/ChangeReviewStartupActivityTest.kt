/*
 * Checks the change-review startup cleanup. The data folder holds review files a and b, each with
 * a conversations folder. The project opens with only a's review file open, and afterwards only
 * a's file and folder may remain.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde
import standin.StandInProject

class ChangeReviewStartupActivityTest {
  @Test
  fun `startup deletes closed review files and orphan conversation folders`(@TempDir dir: Path) {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val folder = dir.resolve("app").createDirectories()
    val data = ProjectUtil.getProjectDataPath(StandInProject(folder), "change_review")
    for (name in listOf("a.changereview", "b.changereview")) Files.writeString(data.resolve(name), "{}")
    for (name in listOf("a.changereview.conversations", "b.changereview.conversations")) data.resolve(name).createDirectories()

    val (project, activities) = StandInIde.openProject(folder, listOf(data.resolve("a.changereview")))
    // Waiting for the startup activities makes the deletion finish before the folder is listed.
    runBlocking { activities.join() }

    assertEquals(setOf("a.changereview", "a.changereview.conversations"), data.listDirectoryEntries().map { it.name }.toSet())
    project.dispose()
  }
}
