/*
 * Adds a change review section to a shared settings page and opens that page on request. The
 * section is visible only when both the change review agent flag and the walkthrough flag are on.
 * Its checkbox and importance combo box read and write ChangeReviewSettings through getter and
 * setter lambdas given to the Panel DSL bindings. openSettings opens the settings dialog at the
 * configurable whose id equals ID.
 */
package com.google.tools.aiplugin.editor.changereview.settings

import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected

class ChangeReviewConfigurable : ConfigurableContributor {
  override fun getContributionComponents(
    project: Project
  ): List<ConfigurableContributorComponent> = listOf(SectionComponent())

  private class SectionComponent : SectionConfigurableContributorComponent {
    private val title: String = ChangeReviewBundle.message("change.review.settings.title")
    // Nothing in this class reassigns this, so the section is never collapsible.
    private var isCollapsible = false

    override fun getTitle() = title

    override fun isCollapsible() = isCollapsible

    override fun isVisible() =
      StudioBotFlags.getInstance().isChangeReviewAgentEnabled &&
        StudioBotFlags.getInstance().isChangeReviewWalkthroughEnabled

    override fun setupUi(builder: Panel) {
      with(builder) {
        // Both rows depend on this flag, so nothing is built when walkthrough is off.
        if (StudioBotFlags.getInstance().isChangeReviewWalkthroughEnabled) {
          row {
            checkBox(ChangeReviewBundle.message("change.review.settings.show.reviewed.chunks"))
              .bindSelected(
                { ChangeReviewSettings.getInstance().showReviewedChunksInNav.value },
                { newValue -> ChangeReviewSettings.getInstance().setShowReviewedChunksInNav(newValue) }
              )
          }

          // A null selection is saved as TRIVIAL, so the stored threshold is never null.
          row(ChangeReviewBundle.message("change.review.settings.auto.collapse.diff.chunks")) {
            comboBox(
                Importance.entries,
                SimpleListCellRenderer.create("") {
                  // TRIVIAL shows the "none" label rather than an importance name, and a null item
                  // shows an empty string.
                  when (it) {
                    null -> ""
                    Importance.TRIVIAL ->
                      ChangeReviewBundle.message("change.review.settings.auto.collapse.none")

                    Importance.MINOR -> ChangeReviewBundle.message("change.review.importance.minor")
                    Importance.MODERATE ->
                      ChangeReviewBundle.message("change.review.importance.moderate")

                    Importance.MAJOR -> ChangeReviewBundle.message("change.review.importance.major")
                  }
                },
              )
              .bindItem(
                { ChangeReviewSettings.getInstance().autoCollapseDiffChunksThreshold.value },
                { newValue ->
                  ChangeReviewSettings.getInstance()
                    .setAutoCollapseDiffChunksThreshold(newValue ?: Importance.TRIVIAL)
                },
              )
          }
        }
      }
    }

    // These are left empty because values load and save through the bindings set in setupUi.
    override fun showUi() {}

    override fun hideUi() {}

    override fun update() {}
  }

  companion object {
    const val ID = "com.android.studio.ml.editor"

    /**
     * The predicate matches only a SearchableConfigurable whose id is ID, so the dialog targets
     * the editor settings page.
     */
    fun openSettings(project: Project) {
      ShowSettingsUtil.getInstance().showSettingsDialog<Configurable>(
        project,
        { it: Configurable -> it is SearchableConfigurable && it.getId() == ID },
        null,
      )
    }
  }
}
