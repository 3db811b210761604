// Stand-in for the IDE platform's CollectionFactory: a plain concurrent map (keys held strongly).
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  @JvmStatic fun <K : Any, V : Any> createConcurrentWeakMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
