// Stand-in for Android Studio's project templates: a template is its name.
package com.android.tools.idea.wizard.template

open class Template(val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val NoActivity = Template("No Activity")
  }
}
