// Stand-in for the Kotlin compiler's FqName: a dotted name.
package org.jetbrains.kotlin.name

data class FqName(private val name: String) {
  fun asString() = name

  fun child(part: String) = FqName(if (name.isEmpty()) part else "$name.$part")
}
