package com.android.studio.ml.npa.import_

import com.android.studio.ml.npa.entry.SourceProfile
import com.android.studio.ml.npa.entry.TargetProfile
import com.google.studiobot.datamodel.tools.ToolSetId

/** What a source platform adds to one of the import's agents: instructions and tool sets. */
data class AgentExtensions(val additionalInstructions: String?, val toolSetIds: Set<ToolSetId>?)

/** An import from [source] (null: a platform without a profile) to [target], and the tools of its coder and critic. */
class MigrationConfiguration(val source: SourceProfile?, val target: TargetProfile) {
  val coderTools: Set<ToolSetId>
    get() = ToolSetId.defaultAgentToolList.toSet() + setOf(ToolSetId.BUILD_PROJECT, ToolSetId.COPY_BINARY_FILE) + source?.coderExtensions?.toolSetIds.orEmpty()

  val criticTools: Set<ToolSetId>
    get() =
      setOf(ToolSetId.READ_FILE, ToolSetId.LIST_FILES, ToolSetId.FIND_FILES, ToolSetId.GREP, ToolSetId.BUILD_PROJECT, ToolSetId.DEPLOY, ToolSetId.LOGCAT) +
        source?.criticExtensions?.toolSetIds.orEmpty()

  val targetExplanationBullet: String
    get() = "- The target project is a new ${target.displayName}: ${target.description}"
}
