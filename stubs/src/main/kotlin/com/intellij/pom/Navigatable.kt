// Stand-in for the IDE platform's Navigatable: something the IDE can show in an editor.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)

  fun canNavigate(): Boolean = true
}
