// Stand-in for the IDE platform's Logger: writes to standard error.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  /**
   * Debug messages are always dropped and isDebugEnabled is fixed false; the platform's logger can
   * turn debug output on per category.
   */
  open fun debug(message: String) = Unit

  open fun debug(message: String, t: Throwable?) = Unit

  val isDebugEnabled: Boolean
    get() = false

  open fun info(message: String) = log("INFO", message, null)

  open fun info(message: String, t: Throwable?) = log("INFO", message, t)

  open fun warn(message: String) = log("WARN", message, null)

  open fun warn(message: String, t: Throwable?) = log("WARN", message, t)

  open fun warn(t: Throwable) = log("WARN", t.message ?: "", t)

  open fun error(message: String) = log("ERROR", message, null)

  open fun error(message: String, t: Throwable?) = log("ERROR", message, t)

  open fun error(t: Throwable) = log("ERROR", t.message ?: "", t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$category] $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger(cls.name)

    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun Any.thisLogger(): Logger = Logger.getInstance(javaClass)
