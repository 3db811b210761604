// Stand-in for Android Studio's build targets and render helpers: a build target is the module.
package com.android.tools.idea.rendering

import com.android.tools.configurations.Configuration
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

interface BuildTargetReference {
  val module: Module

  companion object {
    @JvmStatic
    fun from(module: Module, file: VirtualFile): BuildTargetReference =
      object : BuildTargetReference {
        override val module = module
      }
  }
}

class AndroidBuildTargetReference private constructor(val facet: AndroidFacet) : BuildTargetReference {
  override val module: Module
    get() = facet.module

  companion object {
    @JvmStatic fun from(facet: AndroidFacet, file: VirtualFile) = AndroidBuildTargetReference(facet)
  }
}

/** The stand-in renderer keeps no cache. */
object RenderUtils {
  @JvmStatic fun clearCache(configurations: Collection<Configuration>) = Unit
}

val RenderResult.isSuccess: Boolean
  get() = renderResult.isSuccess
