// Stand-in for the IDE platform's user-data Key.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  @Suppress("UNCHECKED_CAST") fun get(holder: Map<Key<*>, Any>?): T? = holder?.get(this) as T?

  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String) = Key<T>(name)
  }
}
