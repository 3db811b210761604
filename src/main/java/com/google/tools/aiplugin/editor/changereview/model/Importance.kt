package com.google.tools.aiplugin.editor.changereview.model

/** How much a theme, a chunk or a suggestion matters, from least to most. */
enum class Importance {
  TRIVIAL,
  MINOR,
  MODERATE,
  MAJOR,
}
