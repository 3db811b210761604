package com.google.studiobot.agentsdk.config

import com.google.studiobot.datamodel.config.ConfigScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** The folders configuration is looked up in: the user's home and the project's base folder. */
data class ConfigProjectEnvironment(val homeDir: VirtualFile?, val projectBaseDir: VirtualFile?) {
  fun rootOf(scope: ConfigScope): VirtualFile? =
    when (scope) {
      ConfigScope.USER_HOME -> homeDir
      ConfigScope.PROJECT_ROOT -> projectBaseDir
      ConfigScope.IDE -> null
    }

  companion object {
    /** The user's home: the `studiobot.user.home` setting, else `user.home`. */
    fun getHomePath(): Path? =
      (System.getProperty("studiobot.user.home") ?: System.getProperty("user.home"))?.let { Path.of(it) }

    fun getProjectBasePath(project: Project): Path = Path.of(project.basePath!!)

    fun compute(project: Project): ConfigProjectEnvironment {
      val files = LocalFileSystem.getInstance()
      return ConfigProjectEnvironment(
        getHomePath()?.let { files.refreshAndFindFileByNioFile(it) },
        files.refreshAndFindFileByNioFile(getProjectBasePath(project)),
      )
    }
  }
}

/** Files named [fileName] in [searchSubDirs] of each root of [scopes], or one folder below them. */
data class ConfigSearchRule(val scopes: Set<ConfigScope>, val searchSubDirs: List<String>, val fileName: String)

data class LocatedConfigFile(val file: VirtualFile, val subDir: String, val scope: ConfigScope)

/** Finds the files that [rules] describe, rule by rule, scope by scope, folder by folder. */
class ConfigLocator(private val rules: List<ConfigSearchRule>) {
  /** [onlyScopes], when given, limits the search to those scopes. */
  fun locateFiles(environment: ConfigProjectEnvironment, onlyScopes: Set<ConfigScope>?): List<LocatedConfigFile> =
    rules.flatMap { rule ->
      rule.scopes
        .filter { onlyScopes == null || it in onlyScopes }
        .flatMap { scope ->
          val root = environment.rootOf(scope) ?: return@flatMap emptyList()
          rule.searchSubDirs.flatMap { subDir ->
            val dir = root.findFileByRelativePath(subDir)?.takeIf { it.isDirectory } ?: return@flatMap emptyList()
            val direct = listOfNotNull(dir.findChild(rule.fileName))
            val nested = dir.children.orEmpty().filter { it.isDirectory }.mapNotNull { it.findChild(rule.fileName) }
            (direct + nested).filter { !it.isDirectory }.map { LocatedConfigFile(it, subDir, scope) }
          }
        }
    }
}
