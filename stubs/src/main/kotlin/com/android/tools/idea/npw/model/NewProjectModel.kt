// Stand-in for the New Project wizard's models (NewProjectModel, NewProjectModuleModel, MigrationImportConfig): plain value holders.
package com.android.tools.idea.npw.model

import com.android.tools.idea.wizard.template.Template
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.Optional

/** A value of the wizard's model. */
class ObjectValueProperty<T>(private var value: T) {
  fun get(): T = value

  fun set(value: T) {
    this.value = value
  }
}

/** An optional value of the wizard's model. */
class OptionalValueProperty<T : Any> {
  var valueOrNull: T? = null
    private set

  fun setNullableValue(value: T?) {
    valueOrNull = value
  }
}

/** Where an imported project comes from: its source and target types and the source folder. */
data class MigrationImportConfig(val sourceType: String, val targetType: String, val sourcePath: String)

class NewProjectModel {
  val applicationName = ObjectValueProperty("My Application")
  val packageName = ObjectValueProperty("com.example.myapplication")
  val migrationImportConfig = ObjectValueProperty<Optional<MigrationImportConfig>>(Optional.empty())
  val displayText = ObjectValueProperty("")
  val prompt = ObjectValueProperty("")
  val modelId = ObjectValueProperty("")
  val imageAttachments = ObjectValueProperty<List<VirtualFile>>(emptyList())
  val userSkillDirectories = ObjectValueProperty<List<File>>(emptyList())

  companion object {
    /** Keeps letters, digits, spaces and underscores. */
    @JvmStatic fun sanitizeApplicationName(name: String): String = name.replace(Regex("[^\\p{L}\\p{N} _]"), "").trim()
  }
}

class NewProjectModuleModel {
  val newRenderTemplate = OptionalValueProperty<Template>()
}
