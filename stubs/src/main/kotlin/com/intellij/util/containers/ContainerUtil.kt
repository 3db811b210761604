// Stand-in for the IDE platform's ContainerUtil: a concurrent map whose values are held softly.
package com.intellij.util.containers

import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap

object ContainerUtil {
  @JvmStatic fun <K : Any, V : Any> createConcurrentSoftValueMap(): MutableMap<K, V> = SoftValueMap()

  private class SoftValueMap<K : Any, V : Any> : AbstractMutableMap<K, V>() {
    private val map = ConcurrentHashMap<K, SoftReference<V>>()

    override fun put(key: K, value: V): V? = map.put(key, SoftReference(value))?.get()

    override fun get(key: K): V? = map[key]?.get()

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
      get() = map.entries.mapNotNull { e -> e.value.get()?.let { java.util.AbstractMap.SimpleEntry(e.key, it) } }.toMutableSet()
  }
}
