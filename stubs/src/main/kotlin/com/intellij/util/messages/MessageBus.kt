// Stand-in for the IDE platform's message bus: topics keyed by their listener interface.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<String, Any>>()

  /** Listeners declared in a plugin descriptor, created when their topic is first published. */
  val declared = CopyOnWriteArrayList<Pair<String, () -> Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  /**
   * The parent is ignored here, so the connection stays subscribed after the parent is disposed,
   * unlike the platform, which disconnects it along with the parent.
   */
  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection(this)

  internal fun add(topic: Topic<*>, handler: Any): Pair<String, Any> =
    (topic.listenerClass.name to handler).also { subscribers += it }

  internal fun remove(entry: Pair<String, Any>) = subscribers.remove(entry)

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val name = topic.listenerClass.name
    declared.filter { it.first == name }.forEach { entry ->
      declared.remove(entry)
      subscribers += name to entry.second()
    }
    return Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "toString" -> return@newProxyInstance "publisher of $name"
        "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
        "equals" -> return@newProxyInstance proxy === args?.get(0)
      }
      for ((key, handler) in subscribers) if (key == name) method.invoke(handler, *(args ?: emptyArray()))
      null
    } as L
  }
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val entries = mutableListOf<Pair<String, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    entries += bus.add(topic, handler)
  }

  fun disconnect() = dispose()

  override fun dispose() {
    entries.forEach { bus.remove(it) }
    entries.clear()
  }
}
