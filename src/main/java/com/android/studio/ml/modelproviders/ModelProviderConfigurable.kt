package com.android.studio.ml.modelproviders

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/** The model providers' settings page, opened from where a model is missing. */
object ModelProviderConfigurable {
  const val ID = "com.android.studio.ml.modelproviders"

  fun openSettings(project: Project) {
    ShowSettingsUtil.getInstance().showSettingsDialog<Configurable>(project, { it is SearchableConfigurable && it.getId() == ID }, null)
  }
}
