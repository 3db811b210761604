/*
 * Keeps two app-wide settings in state flows, each read once from PropertiesComponent when the
 * service is created and written back by its setter. Each setter changes the flow first and then
 * the stored value, so observers see the change at once.
 */
package com.google.tools.aiplugin.editor.changereview.settings

import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The change review's settings, kept across restarts. */
@Service(Service.Level.APP)
class ChangeReviewSettings {
  private val properties = PropertiesComponent.getInstance()

  private val _showReviewedChunksInNav = MutableStateFlow(properties.getBoolean(SHOW_REVIEWED, true))
  val showReviewedChunksInNav: StateFlow<Boolean> = _showReviewedChunksInNav.asStateFlow()

  /**
   * A missing or unrecognised stored name falls back to TRIVIAL.
   */
  private val _autoCollapseDiffChunksThreshold =
    MutableStateFlow(properties.getValue(COLLAPSE)?.let { name -> Importance.entries.find { it.name == name } } ?: Importance.TRIVIAL)
  /** Diff chunks below this importance start collapsed; TRIVIAL collapses none. */
  val autoCollapseDiffChunksThreshold: StateFlow<Importance> = _autoCollapseDiffChunksThreshold.asStateFlow()

  fun setShowReviewedChunksInNav(show: Boolean) {
    _showReviewedChunksInNav.value = show
    // The third argument is the default, the same one getBoolean reads with, so storing the
    // default reads back the same as storing nothing.
    properties.setValue(SHOW_REVIEWED, show, true)
  }

  fun setAutoCollapseDiffChunksThreshold(threshold: Importance) {
    _autoCollapseDiffChunksThreshold.value = threshold
    properties.setValue(COLLAPSE, threshold.name, Importance.TRIVIAL.name)
  }

  companion object {
    private const val SHOW_REVIEWED = "change.review.show.reviewed.chunks"
    private const val COLLAPSE = "change.review.auto.collapse.threshold"

    fun getInstance(): ChangeReviewSettings = service()
  }
}
