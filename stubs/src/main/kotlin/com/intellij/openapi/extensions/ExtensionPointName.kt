// Stand-in for the IDE platform's extension points: the extensions that the plugin descriptors register.
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    @Suppress("UNCHECKED_CAST") get() = ExtensionRegistry.beans(name).map { it.instance() as T }

  fun forEachExtensionSafe(consumer: (T) -> Unit) =
    extensionList.forEach { runCatching { consumer(it) }.onFailure(Throwable::printStackTrace) }

  fun <V : T> findExtension(cls: Class<V>): V? = extensionList.filterIsInstance(cls).firstOrNull()

  companion object {
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}

/** One registration read from a descriptor: its qualified extension point, tag attributes and children. */
class ExtensionBean(val pointName: String, val attributes: Map<String, String>, val children: List<ExtensionBean> = emptyList()) {
  private var created: Any? = null

  val implementationClass: String?
    get() = IMPLEMENTATION_ATTRIBUTES.firstNotNullOfOrNull { attributes[it] }

  /** The extension's object, created once: its implementation class, or the point's bean class filled from the attributes. */
  @Synchronized
  fun instance(): Any =
    created
      ?: run {
        val className = implementationClass ?: ExtensionRegistry.beanClasses[pointName] ?: error("no class for $pointName")
        val cls = Class.forName(className)
        val obj = runCatching { cls.getField("INSTANCE").get(null) }.getOrNull() ?: cls.getDeclaredConstructor().newInstance()
        if (implementationClass == null) {
          for ((key, value) in attributes) {
            runCatching { cls.getField(key).set(obj, value) }
          }
        }
        obj
      }.also { created = it }

  companion object {
    val IMPLEMENTATION_ATTRIBUTES = listOf("implementation", "implementationClass", "instance", "factoryClass", "provider", "class")
  }
}

/** What the host read from every plugin descriptor. */
object ExtensionRegistry {
  private val byPoint = ConcurrentHashMap<String, MutableList<ExtensionBean>>()
  val beanClasses = ConcurrentHashMap<String, String>()

  fun register(bean: ExtensionBean) {
    byPoint.getOrPut(bean.pointName) { java.util.concurrent.CopyOnWriteArrayList() } += bean
  }

  fun beans(pointName: String): List<ExtensionBean> = byPoint[pointName].orEmpty()
}
