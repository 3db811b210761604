package com.google.studiobot.datamodel.config

/** Where a configuration file (a skill, an agents file) was found. */
enum class ConfigScope {
  /** Under the user's home folder: applies to every project. */
  USER_HOME,
  /** Under the project's base folder. */
  PROJECT_ROOT,
  /** Bundled with the IDE. */
  IDE,
}
