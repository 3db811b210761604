// Stand-in for the IDE platform's DataManager: a component's data context (the stand-in components provide none).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component

class DataManager {
  fun getDataContext(component: Component?): DataContext = DataContext.EMPTY_CONTEXT

  companion object {
    @JvmStatic fun getInstance() = DataManager()
  }
}
