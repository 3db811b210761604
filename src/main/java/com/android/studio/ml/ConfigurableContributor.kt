/*
 * Gathers the settings sections that features contribute through the configurableContributor
 * extension point and lays them out as one settings page. EditorFeaturesConfigurable asks each
 * contributor for its components, keeps only the visible section components, and builds a
 * DialogPanel with one titled group per section. Modification checks, apply and reset all go
 * through that panel, so they do nothing until createComponent has run.
 */
package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.DialogPanel
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

/** A feature's part of the assistant's editor settings page. */
interface ConfigurableContributor {
  fun getContributionComponents(project: Project): List<ConfigurableContributorComponent>

  /**
   * createComponent drops components of any other kind and shows only the section subtype.
   */
  interface ConfigurableContributorComponent

  /** A titled section of rows. */
  interface SectionConfigurableContributorComponent : ConfigurableContributorComponent {
    fun getTitle(): String

    fun isCollapsible(): Boolean

    fun isVisible(): Boolean

    fun setupUi(builder: com.intellij.ui.dsl.builder.Panel)

    fun showUi()

    fun hideUi()

    fun update()
  }

  companion object {
    val EP_NAME = ExtensionPointName<ConfigurableContributor>("com.android.studio.ml.configurableContributor")
  }
}

/** The assistant's editor settings page: the visible sections of every [ConfigurableContributor]. */
class EditorFeaturesConfigurable(private val project: Project) : SearchableConfigurable {
  private var panel: DialogPanel? = null

  override fun getId() = "com.android.studio.ml.editor"

  override fun getDisplayName() = "AI Editor Features"

  override fun createComponent(): JComponent {
    // Visibility is checked once, when the page is created, so a section that becomes visible
    // later appears only when the page is built again.
    val sections =
      ConfigurableContributor.EP_NAME.extensionList
        .flatMap { it.getContributionComponents(project) }
        .filterIsInstance<ConfigurableContributor.SectionConfigurableContributorComponent>()
        .filter { it.isVisible() }
    return panel { sections.forEach { section -> group(section.getTitle()) { section.setupUi(this) } } }.also { panel = it }
  }

  override fun isModified() = panel?.isModified() == true

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }
}
