// Stand-in for Android Studio's module facet lookup: a module is Android when its root build file applies a com.android plug-in.
package com.android.tools.idea.util

import com.intellij.openapi.module.Module
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.android.facet.AndroidFacet

val Module.androidFacet: AndroidFacet?
  get() {
    val root = project.basePath?.let(Path::of) ?: return null
    val build = listOf("build.gradle.kts", "build.gradle").map(root::resolve).firstOrNull(Files::isRegularFile) ?: return null
    return if ("com.android" in Files.readString(build)) AndroidFacet(this) else null
  }
