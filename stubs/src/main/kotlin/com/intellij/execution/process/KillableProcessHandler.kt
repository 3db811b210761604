// Stand-in for the IDE platform's KillableProcessHandler: starts the command line's process and kills it with its children.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine

class KillableProcessHandler(commandLine: GeneralCommandLine) {
  val process: Process = commandLine.createProcess()

  fun destroyProcess() {
    process.toHandle().descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }
}
