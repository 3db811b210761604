package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.staticCompositionLocalOf
import com.intellij.openapi.project.Project

/** The project whose UI is being composed; null outside a project's UI. */
val LocalProject = staticCompositionLocalOf<Project?> { null }
