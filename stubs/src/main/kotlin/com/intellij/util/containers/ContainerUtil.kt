// Stand-in for the IDE platform's ContainerUtil: a concurrent map whose values are held softly.
package com.intellij.util.containers

import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ContainerUtil {
  @JvmStatic fun <K : Any, V : Any> createConcurrentSoftValueMap(): ConcurrentMap<K, V> = SoftValueMap()

  private class SoftValueMap<K : Any, V : Any> : AbstractMutableMap<K, V>(), ConcurrentMap<K, V> {
    // An entry whose value was collected stays in this map and is only hidden by get and entries,
    // not purged as in the platform.
    private val map = ConcurrentHashMap<K, SoftReference<V>>()

    override fun put(key: K, value: V): V? = map.put(key, SoftReference(value))?.get()

    override fun get(key: K): V? = map[key]?.get()

    override fun remove(key: K): V? = map.remove(key)?.get()

    @Synchronized override fun putIfAbsent(key: K, value: V): V? = get(key) ?: null.also { put(key, value) }

    @Synchronized override fun remove(key: K, value: V): Boolean = (get(key) == value).also { if (it) map.remove(key) }

    @Synchronized override fun replace(key: K, oldValue: V, newValue: V): Boolean = (get(key) == oldValue).also { if (it) put(key, newValue) }

    @Synchronized override fun replace(key: K, value: V): V? = get(key)?.also { put(key, value) }

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
      get() = map.entries.mapNotNull { e -> e.value.get()?.let { java.util.AbstractMap.SimpleEntry(e.key, it) } }.toMutableSet()
  }
}
