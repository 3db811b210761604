// Stand-in for Android Studio's template registry: a few named templates.
package com.android.tools.idea.npw.template

import com.android.tools.idea.wizard.template.Template

object TemplateResolver {
  val allTemplates: List<Template> = listOf(Template.NoActivity, Template("Empty Activity"), Template("Kotlin Multiplatform"))
}
