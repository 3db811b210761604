// Stand-in for the IDE platform's Application, ApplicationManager, PathManager and its read/write actions and EDT dispatcher.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

interface Application : ComponentManager {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

  fun isDispatchThread(): Boolean = SwingUtilities.isEventDispatchThread()

  /** Set by tests through the `idea.is.unit.test` property. */
  val isUnitTestMode: Boolean
    get() = System.getProperty("idea.is.unit.test").toBoolean()

  /** Set through the `idea.is.internal` property. */
  val isInternal: Boolean
    get() = System.getProperty("idea.is.internal").toBoolean()

  val isHeadlessEnvironment: Boolean
    get() = java.awt.GraphicsEnvironment.isHeadless()
}

object ApplicationManager {
  private var application: Application? = null

  @JvmStatic fun getApplication(): Application = application ?: error("the application has not started")

  @JvmStatic
  fun setApplication(app: Application) {
    application = app
  }
}

object PathManager {
  /** The system directory: `idea.system.path`, else a folder in the user's home. */
  @JvmStatic
  fun getSystemDir(): Path =
    Path.of(System.getProperty("idea.system.path") ?: "${System.getProperty("user.home")}/.aiplugin-ide/system")

  /** The config directory: `idea.config.path`, else a folder beside the system directory. */
  @JvmStatic
  fun getConfigDir(): Path = System.getProperty("idea.config.path")?.let { Path.of(it) } ?: getSystemDir().resolveSibling("config")
}

val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing

/** The stand-in has no write lock: the action runs in place. */
suspend fun <T> backgroundWriteAction(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()

fun <T> runReadAction(action: () -> T): T = action()

fun <T> runReadActionBlocking(action: () -> T): T = action()

/** The stand-in has no modal states: everything runs in any. */
class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    @JvmStatic fun any(): ModalityState = ANY

    @JvmStatic fun defaultModalityState(): ModalityState = ANY
  }
}
