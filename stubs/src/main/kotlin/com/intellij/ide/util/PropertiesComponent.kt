// Stand-in for the IDE platform's PropertiesComponent: application-wide values kept in a properties file in the config directory.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.Properties

class PropertiesComponent private constructor() {
  private val file = PathManager.getConfigDir().resolve("options").resolve("properties.properties")
  private val properties = Properties().also { p -> if (Files.exists(file)) Files.newBufferedReader(file).use { p.load(it) } }

  fun getValue(name: String): String? = synchronized(properties) { properties.getProperty(name) }

  fun getValue(name: String, defaultValue: String): String = getValue(name) ?: defaultValue

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

  /** Setting the default value removes the entry, as the platform does. */
  fun setValue(name: String, value: String?, defaultValue: String?) {
    synchronized(properties) {
      if (value == null || value == defaultValue) properties.remove(name) else properties.setProperty(name, value)
      Files.createDirectories(file.parent)
      Files.newBufferedWriter(file).use { properties.store(it, null) }
    }
  }

  fun setValue(name: String, value: Boolean, defaultValue: Boolean) = setValue(name, value.toString(), defaultValue.toString())

  companion object {
    private var instance: Pair<java.nio.file.Path, PropertiesComponent>? = null

    /** One per config directory (tests change it). */
    @JvmStatic
    @Synchronized
    fun getInstance(): PropertiesComponent =
      instance?.takeIf { it.first == PathManager.getConfigDir() }?.second
        ?: PropertiesComponent().also { instance = PathManager.getConfigDir() to it }
  }
}
