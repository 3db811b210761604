// Stand-in for Jewel's icon keys: a key names an icon by its resource path.
package org.jetbrains.jewel.ui.icon

interface IconKey {
  val path: String
}

class IntelliJIconKey(override val path: String) : IconKey {
  override fun toString() = "IntelliJIconKey($path)"

  companion object
}
