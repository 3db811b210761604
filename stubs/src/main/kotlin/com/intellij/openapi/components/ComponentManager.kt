// Stand-in for the IDE platform's service container API (ComponentManager, @Service, service<T>()).
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBus

interface ComponentManager : Disposable {
  val messageBus: MessageBus
  val isDisposed: Boolean

  fun <T : Any> getService(serviceClass: Class<T>): T
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level {
    APP,
    PROJECT,
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
