// Stand-in for the IDE platform's action system: actions, events, data context and the action manager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon

class DataKey<T : Any> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Any> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST") fun <T : Any> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
    @JvmField val EMPTY_CONTEXT = DataContext { null }
  }
}

object CommonDataKeys {
  @JvmField val PROJECT = DataKey.create<Project>("project")
  @JvmField val EDITOR = DataKey.create<com.intellij.openapi.editor.Editor>("editor")
  @JvmField val VIRTUAL_FILE = DataKey.create<com.intellij.openapi.vfs.VirtualFile>("virtualFile")
}

object PlatformCoreDataKeys {
  @JvmField val CONTEXT_COMPONENT = DataKey.create<java.awt.Component>("contextComponent")
}

class Presentation(var text: String? = null) {
  var isEnabled = true
  var isVisible = true
  var description: String? = null
  var icon: Icon? = null

  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    @JvmName("setEnabledAndVisibleValue")
    set(value) {
      isEnabled = value
      isVisible = value
    }

  fun setEnabledAndVisible(enabled: Boolean) {
    isEnabledAndVisible = enabled
  }

  private val clientProperties = HashMap<com.intellij.openapi.util.Key<*>, Any>()

  fun <T> putClientProperty(key: com.intellij.openapi.util.Key<T>, value: T?) {
    if (value == null) clientProperties.remove(key) else clientProperties[key] = value
  }

  fun <T> getClientProperty(key: com.intellij.openapi.util.Key<T>): T? = key.get(clientProperties)
}

/** The keyboard shortcuts of an action; the stand-in keymap assigns none. */
class ShortcutSet

enum class ActionUpdateThread {
  EDT,
  BGT,
}

class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String = "",
  val inputEvent: java.awt.event.InputEvent? = null,
) {
  val project: Project?
    get() = getData(CommonDataKeys.PROJECT)

  fun <T : Any> getData(key: DataKey<T>): T? = dataContext.getData(key)

  fun <T : Any> getRequiredData(key: DataKey<T>): T = getData(key) ?: error("no ${key.name} in the data context")
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation = Presentation(text).also {
    it.description = description
    it.icon = icon
  }

  val templateText: String?
    get() = templatePresentation.text

  val shortcutSet = ShortcutSet()

  open fun update(e: AnActionEvent) = Unit

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

open class ActionManager {
  private val actions = LinkedHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) {
    // A repeated id silently replaces the earlier action; the platform reports the duplicate and
    // keeps the first.
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  val actionIds: List<String>
    get() = actions.keys.toList()

  /** Performs [action] in place, as a click on [contextComponent] would; the data context has no project. */
  fun tryToExecute(action: AnAction, inputEvent: java.awt.event.InputEvent?, contextComponent: java.awt.Component?, place: String?, now: Boolean) {
    // The now argument is ignored and the action runs at once, with a context holding only the
    // component; the platform takes the component's full data context and returns an
    // ActionCallback.
    val event = AnActionEvent(DataContext { if (it == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) contextComponent else null }, Presentation(action.templatePresentation.text), place ?: "", inputEvent)
    action.update(event)
    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic fun getInstance(): ActionManager = instance
  }
}
