// Stand-in for the host IDE's feature flags: each reads the system property of its name, on unless set to false.
package com.android.tools.idea.flags

class Flag(val id: String) {
  fun get(): Boolean = System.getProperty(id)?.toBooleanStrictOrNull() ?: true
}

object StudioFlags {
  @JvmField val COMPOSE_IN_MEMORY_PREVIEW_ENABLED = Flag("COMPOSE_IN_MEMORY_PREVIEW_ENABLED")
  @JvmField val IMPORT_PROJECT_KMP_SUPPORT_ENABLED = Flag("IMPORT_PROJECT_KMP_SUPPORT_ENABLED")
  @JvmField val STUDIOBOT_ACP_CLIENT_ENABLED = Flag("STUDIOBOT_ACP_CLIENT_ENABLED")
  @JvmField val STUDIOBOT_ACP_PLAN_CAPABILITIES_ENABLED = Flag("STUDIOBOT_ACP_PLAN_CAPABILITIES_ENABLED")
  @JvmField
  val STUDIOBOT_LAYOUT_TO_COMPOSE_MIGRATION_ENABLE_SCREENSHOT_VERIFICATION =
    Flag("STUDIOBOT_LAYOUT_TO_COMPOSE_MIGRATION_ENABLE_SCREENSHOT_VERIFICATION")
}
