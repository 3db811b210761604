package com.google.studiobot.agentsdk.skills

import com.google.studiobot.agentsdk.config.ConfigLocator
import com.google.studiobot.agentsdk.config.ConfigProjectEnvironment
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.io.systemIndependentPath
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provides skills installed on the user's system.
 *
 * This supports both global installations (located in the user's home directory) and
 * project-specific installations (located in the project's base directory).
 *
 * @param environmentOverride An optional override for the project environment data, used instead
 *   of the environment computed for the project.
 */
class UserSkillProvider(private val environmentOverride: ConfigProjectEnvironment? = null) :
  MutableSkillProvider {
  /**
   * These match the scopes that getTargetParentPath can resolve.
   */
  private val supportedScopes =
    setOf(
      ConfigScope.USER_HOME,
      ConfigScope.PROJECT_ROOT,
    )

  override fun getSkillRootsToWatch(project: Project): List<String> {
    val home = getHomePath()?.systemIndependentPath
    val projectPath = getProjectPath(project).systemIndependentPath

    // For a rule with both scopes and sub dir S, this yields home/S, then project/S, in rule
    // order.
    return SKILL_SEARCH_RULES.flatMap { rule ->
      buildList {
          // Without a home path, home-scoped roots are skipped; the project path is always
          // present.
          if (rule.scopes.contains(ConfigScope.USER_HOME) && home != null) add(home)
          if (rule.scopes.contains(ConfigScope.PROJECT_ROOT)) add(projectPath)
        }
        .flatMap { root -> rule.searchSubDirs.map { root + "/" + it } }
    }
  }

  override fun getSupportedScopes(): Set<ConfigScope> = supportedScopes

  override suspend fun getSkills(project: Project): List<Skill> =
    withContext(Dispatchers.IO) {
      // The override replaces the computed environment entirely, including for locating files.
      val environmentData = environmentOverride ?: ConfigProjectEnvironment.compute(project)

      val locatedFiles = ConfigLocator(SKILL_SEARCH_RULES).locateFiles(environmentData, null)

      // Files for which parseAndLog returns null are dropped, so one bad skill does not hide the
      // others.
      locatedFiles.mapNotNull { locatedFile ->
        val skillFolder = SkillFolder.fromPath(locatedFile.subDir)
        val skillSource = SkillSource(skillFolder, locatedFile.scope)
        SkillParser.parseAndLog(locatedFile.file, skillSource)
      }
    }

  override suspend fun installSkill(
    project: Project,
    sourceDir: Path,
    targetScope: ConfigScope,
    targetFolder: SkillFolder?,
  ) {
    // 1. Resolve target parent directory.
    val targetParentPath =
      getTargetParentPath(project, targetScope, targetFolder)
        ?: throw IllegalArgumentException(
          "Scope '$targetScope' is not supported by UserSkillProvider."
        )

    // 2. Validate that the source directory exists and is a valid directory.
    val sourceDirectory =
      readAction { VfsUtil.findFile(sourceDir, true) }
        ?: throw IllegalArgumentException("Source directory not found at '$sourceDir'.")
    if (!sourceDirectory.isValid || !sourceDirectory.isDirectory) {
      throw IllegalArgumentException("Source directory '$sourceDir' is not a valid directory.")
    }

    // 3. Branch: standalone skill directory vs. root search directory.
    if (!isRootSkillSearchDir(project, sourceDir)) {
      // This handles direct import of a skill directory into the target parent directory.
      writeAction {
        // Intermediate directories are created as needed; a null result aborts the write action
        // with an IOException.
        val targetParentDirectory =
          VfsUtil.createDirectoryIfMissing(targetParentPath.systemIndependentPath)
            ?: throw java.io.IOException(
              "Failed to create target parent directory: $targetParentPath"
            )

        // A source already in the target parent would be its own target child, so copying it onto
        // itself is skipped.
        if (sourceDirectory.parent == targetParentDirectory) return@writeAction

        // Clean up existing item if it's different to ensure a clean update.
        targetParentDirectory.findChild(sourceDirectory.name)?.takeIf { it != sourceDirectory }
          ?.delete(this)

        VfsUtil.copy(this, sourceDirectory, targetParentDirectory)
      }
    } else {
      // This handles a root search directory holding a SKILL.md directly.
      // We need to resolve the actual skill name from the SKILL.md frontmatter.
      val skillFile =
        sourceDirectory.findChild("SKILL.md")
          ?: throw IllegalArgumentException("No SKILL.md found in '$sourceDir'.")

      // If parsing fails or the frontmatter has no name, the skill is filed under the source
      // directory's own name.
      val skillName =
        (SkillParser.parse(skillFile) as? SkillParsingResult.Success)?.skill?.frontmatter?.name
          ?: sourceDirectory.name // Fallback to folder name if SKILL.md is malformed.

      writeAction {
        val targetParentDirectory =
          VfsUtil.createDirectoryIfMissing(targetParentPath.systemIndependentPath)
            ?: throw java.io.IOException(
              "Failed to create target parent directory: $targetParentPath"
            )

        // An existing directory named after the skill is reused, so other files in it are kept.
        val targetDirectory =
          targetParentDirectory.findChild(skillName)
            ?: targetParentDirectory.createChildDirectory(this, skillName)

        // Clean up existing skill file if it's different to ensure a clean update.
        targetDirectory.findChild("SKILL.md")?.takeIf { it != skillFile }?.delete(this)

        // When the existing target SKILL.md is the source file itself, the step above keeps it and
        // no copy is made.
        if (skillFile != targetDirectory.findChild("SKILL.md")) {
          VfsUtil.copy(this, skillFile, targetDirectory)
        }
      }
    }
  }

  /**
   * Retrieves the target parent path for an installation based on the provided scope.
   *
   * @param project The current project context.
   * @param targetScope The intended installation scope.
   * @param targetFolder The preferred skill folder structure.
   * @return The [Path] to the parent directory, or null if the scope is unsupported by this
   *   provider.
   */
  private fun getTargetParentPath(
    project: Project,
    targetScope: ConfigScope,
    targetFolder: SkillFolder?,
  ): Path? {
    // Default to the Android Studio skills folder.
    val subDir = targetFolder?.path ?: SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path ?: return null

    // Any other scope, or USER_HOME when no home path is known, yields null, and installSkill then
    // rejects it as an unsupported scope.
    return when (targetScope) {
      ConfigScope.USER_HOME -> getHomePath()?.resolve(subDir)
      ConfigScope.PROJECT_ROOT -> getProjectPath(project).resolve(subDir)
      else -> null
    }
  }

  override suspend fun uninstallSkill(project: Project, skill: Skill) {
    val skillDir =
      skill.location.parent
        ?: throw IllegalArgumentException(
          "Skill location parent directory is missing for '${skill.frontmatter.name}'."
        )

    // 1. Determine if the skill is "Standalone" or part of a larger collection.
    // Standalone skills (e.g., imported [Name]/SKILL.md) should have their entire
    // directory deleted.
    val isSharedDir = isRootSkillSearchDir(project, skillDir)

    // A standalone skill's whole parent directory is deleted, including every other file inside
    // it.
    if (!isSharedDir) {
      // Leaf node deletion: deleting a single [Name] directory.
      val skillDirectory =
        readAction { VfsUtil.findFile(skillDir, true) }
          ?: throw IllegalArgumentException("Skill directory not found at '$skillDir'.")

      if (!skillDirectory.isValid) {
        throw IllegalArgumentException("Skill directory '$skillDir' is not valid.")
      }

      writeAction { skillDirectory.delete(this) }
    } else {
      // 2. Leaf file deletion for shared directories.
      // We must only delete the specific SKILL.md and not the shared parent directory.
      val skillFile =
        readAction { VfsUtil.findFile(skill.location, true) }
          ?: throw IllegalArgumentException("Skill file not found at '${skill.location}'.")

      writeAction { skillFile.delete(this) }
    }
  }

  override fun isBundledSkillsPath(absolutePath: String): Boolean {
    return super.isBundledSkillsPath(absolutePath)
  }

  /**
   * Determines if a given [dir] path matches a root search directory.
   *
   * This is used to distinguish between 'Shared Containers' that contain multiple skills, and
   * 'Standalone Skill Directories' that contain a single skill.
   */
  private fun isRootSkillSearchDir(project: Project, dir: Path): Boolean {
    // Paths are made absolute and normalized so that forms such as "a/./b" match the search roots;
    // symlinks are not resolved.
    val home = getHomePath()?.toAbsolutePath()?.normalize()
    val projectPath = getProjectPath(project).toAbsolutePath().normalize()
    val targetDir = dir.toAbsolutePath().normalize()

    // If the path is a direct search directory, the home directory or the project directory,
    // it is a root container.
    val searchRoots = SEARCH_SUB_DIRS.flatMap { sub ->
      listOfNotNull(home?.resolve(sub)?.normalize(), projectPath.resolve(sub).normalize())
    } + listOfNotNull(home, projectPath)

    // A path with no parent (a filesystem root) also counts as a shared container, so uninstalling
    // never deletes a whole root directory.
    return searchRoots.contains(targetDir) || targetDir.parent == null
  }

  private fun getHomePath(): Path? {
    return if (environmentOverride != null) {
      environmentOverride.homeDir?.toNioPath()
    } else {
      ConfigProjectEnvironment.getHomePath()
    }
  }

  private fun getProjectPath(project: Project): Path {
    return if (environmentOverride != null) {
      // A null projectBaseDir in the override falls back to the computed project path, unlike
      // homeDir, which has no fallback.
      environmentOverride.projectBaseDir?.toNioPath()
        ?: ConfigProjectEnvironment.getProjectBasePath(project)
    } else {
      ConfigProjectEnvironment.getProjectBasePath(project)
    }
  }
}
