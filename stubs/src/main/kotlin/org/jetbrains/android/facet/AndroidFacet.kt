// Stand-in for the Android plug-in's AndroidFacet: marks a module as Android.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module

class AndroidFacet(val module: Module)
