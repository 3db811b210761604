// Stand-in for the Android plug-in's class-loader overlays: the compiled output folders pushed for a module's previews.
package org.jetbrains.android.uipreview

import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.module.Module
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class ModuleClassLoaderOverlays private constructor() {
  val overlayPaths = mutableListOf<Path>()
  val nonPersistentOverlayPaths = mutableListOf<Path>()

  fun pushOverlayPath(path: Path) = synchronized(this) { overlayPaths.add(path) }

  fun pushNonPersistentOverlayPath(path: Path) = synchronized(this) { nonPersistentOverlayPaths.add(path) }

  companion object {
    private val overlays = ConcurrentHashMap<Module, ModuleClassLoaderOverlays>()

    @JvmStatic fun getInstance(buildTarget: BuildTargetReference) = overlays.getOrPut(buildTarget.module) { ModuleClassLoaderOverlays() }
  }
}
