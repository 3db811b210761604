// Stand-in for the IDE platform's PropertiesComponent: keyed values kept in a properties file (application: config folder; project: its data path).
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor(private val location: () -> Path) {
  private val loaded = HashMap<Path, Properties>()
  private val file: Path
    get() = location()
  private val values: Properties
    get() = loaded.getOrPut(file) { Properties().also { p -> if (Files.exists(file)) Files.newInputStream(file).use { p.load(it) } } }

  fun getValue(key: String): String? = synchronized(this) { values.getProperty(key) }

  fun getValue(key: String, defaultValue: String): String = getValue(key) ?: defaultValue

  fun getBoolean(key: String, defaultValue: Boolean): Boolean = getValue(key)?.toBoolean() ?: defaultValue

  /**
   * Each change rewrites the whole properties file at once; the platform keeps values in memory
   * and saves them with its XML component state.
   */
  fun setValue(key: String, value: String?) = synchronized(this) {
    if (value == null) values.remove(key) else values.setProperty(key, value)
    Files.createDirectories(file.parent)
    Files.newOutputStream(file).use { values.store(it, null) }
  }

  /** Setting the default value removes the entry, as the platform does. */
  fun setValue(key: String, value: String?, defaultValue: String?) = setValue(key, value.takeIf { it != defaultValue })

  fun setValue(key: String, value: Boolean) = setValue(key, value.toString())

  fun setValue(key: String, value: Boolean, defaultValue: Boolean) = setValue(key, value.toString(), defaultValue.toString())

  fun getList(key: String): List<String>? = getValue(key)?.split('\n')?.filter { it.isNotEmpty() }

  fun setList(key: String, values: Collection<String>?) = setValue(key, values?.joinToString("\n"))

  companion object {
    private val instances = ConcurrentHashMap<Path, PropertiesComponent>()

    private fun at(file: Path) = instances.computeIfAbsent(file) { PropertiesComponent { it } }

    /** The application's, in the config folder of the moment (tests change it; services keep this instance). */
    private val application = PropertiesComponent { PathManager.getConfigDir().resolve("options/properties.properties") }

    @JvmStatic fun getInstance(): PropertiesComponent = application

    @JvmStatic fun getInstance(project: Project): PropertiesComponent = at(ProjectUtil.getProjectDataPath(project, "workspace").resolve("properties.properties"))
  }
}
