// Stand-in for the IDE platform's GeneralCommandLine: a command, its environment (over the parent's, plus this JVM's java and class path for the stand-in ACP agent) and its working directory.
package com.intellij.execution.configurations

import java.io.File
import java.nio.file.Path

class GeneralCommandLine(command: List<String>) {
  val commandLineList: List<String> = command.toList()
  val environment: MutableMap<String, String> = linkedMapOf()
  var workDirectory: File? = null
    private set

  fun withEnvironment(env: Map<String, String>): GeneralCommandLine = apply { environment.putAll(env) }

  fun withWorkDirectory(path: String?): GeneralCommandLine = apply { workDirectory = path?.let(::File) }

  fun createProcess(): Process =
    ProcessBuilder(commandLineList).apply {
      environment()["STANDIN_JAVA"] = Path.of(System.getProperty("java.home"), "bin", "java").toString()
      environment()["STANDIN_CLASSPATH"] = System.getProperty("java.class.path")
      environment().putAll(this@GeneralCommandLine.environment)
      workDirectory?.let { directory(it) }
    }.start()
}
