/*
 * Maps each tool-set id that an agent configuration can list to the tool that serves it, so an
 * agent that names RENDER_COMPOSE_PREVIEW, for example, gets the Compose preview renderer.
 */
package com.android.studio.ml

import com.android.studio.ml.ablue.RunJourneyTool
import com.android.studio.ml.designer.compose.preview.agents.UiToolsSkillsTool
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.FindMaterialSymbolsTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.MaterialSymbolsSearchTool
import com.android.studio.ml.npa.tools.import_.flutter.FlutterDependencyMapperTool
import com.android.studio.ml.npa.tools.import_.reactnative.ReactNativeAssetMigratorTool
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/** The Android agent tools, by the tool sets that agent configurations name. */
class AndroidToolsProvider : ToolsProvider {
  /**
   * Builds new tool instances on every call and does not use [project]. The map has seven entries,
   * one per id, so a new tool needs its own id-to-tool pair here.
   */
  override fun getToolSets(project: Project): Map<ToolSetId, Tool<*>> =
    mapOf(
      ToolSetId.RUN_JOURNEY to RunJourneyTool(),
      ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS to UiToolsSkillsTool(),
      ToolSetId.RENDER_COMPOSE_PREVIEW to RenderComposePreviewTool(),
      ToolSetId.MATERIAL_SYMBOL_SEARCH to MaterialSymbolsSearchTool(),
      ToolSetId.FIND_MATERIAL_SYMBOLS to FindMaterialSymbolsTool(),
      ToolSetId.MAP_FLUTTER_DEPENDENCIES to FlutterDependencyMapperTool(),
      ToolSetId.MIGRATE_REACT_NATIVE_ASSETS to ReactNativeAssetMigratorTool(),
    )
}
