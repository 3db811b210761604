// Stand-in for the IDE platform's write commands and read-only status handler: the command runs directly.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
  @JvmStatic fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable) = runnable.run()
}
