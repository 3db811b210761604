// Stand-in for the IDE platform's ProjectManager: the projects the stand-in IDE has open, and a default project.
package com.intellij.openapi.project

abstract class ProjectManager {
  abstract val openProjects: Array<Project>
  abstract val defaultProject: Project

  companion object {
    @JvmStatic fun getInstance(): ProjectManager = standin.StandInProjectManager
  }
}
