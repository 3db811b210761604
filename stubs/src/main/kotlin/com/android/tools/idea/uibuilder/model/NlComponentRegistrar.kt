// Stand-in for Android Studio's layout component registrar: the stand-in model has no components.
package com.android.tools.idea.uibuilder.model

object NlComponentRegistrar
