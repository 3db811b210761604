/*
 * Names each tool set that an agent configuration can request, pairing every entry with the tool
 * name string the tools are known by. The string is what identifies a tool outside this enum, and
 * it does not always match the entry's name. The companion holds the fallback list used when a
 * configuration names no tools.
 */
package com.google.studiobot.datamodel.tools

/** Names a set of tools that an agent configuration can ask for. */
enum class ToolSetId(val toolName: String) {
  ADB_PULL("adb_pull"),
  ADB_SHELL_INPUT("adb_shell_input"),
  ASK_USER("ask_user"),
  BUILD_PROJECT("build_project"),
  CODE_SEARCH("code_search"),
  COMPOSE_VISUAL_COMPARISON_JUDGE("compose_visual_comparison_judge"),
  COPY_BINARY_FILE("copy_binary_file"),
  DELETE_FILE("delete_file"),
  DEPLOY("deploy"),
  /**
   * The tool name carries a "_tool" suffix that the entry name lacks.
   */
  DOWNLOAD_MATERIAL_SYMBOL("download_material_symbol_tool"),
  EXTRACT_TEST_OUTPUTS("extract_test_outputs"),
  FIND_DECLARATION("find_declaration"),
  FIND_FILES("find_files"),
  FIND_MATERIAL_SYMBOLS("find_material_symbols_tool"),
  GREP("grep"),
  IMPORT_PROJECT_UI_TOOLS_SKILLS("import_project_ui_tools_skills"),
  KNOWLEDGE_BASE("knowledge_base"),
  /**
   * The tool name drops the entry's "layout_migration" prefix.
   */
  LAYOUT_MIGRATION_UI_TOOLS_SKILLS("ui_tools_skills"),
  LIST_FILES("list_files"),
  LOCATE_ANDROID_RESOURCES("locate_android_resources"),
  LOGCAT("logcat"),
  MAP_FLUTTER_DEPENDENCIES("map_flutter_dependencies"),
  MATERIAL_SYMBOL_SEARCH("material_symbol_search"),
  MIGRATE_REACT_NATIVE_ASSETS("migrate_react_native_assets"),
  NPA_GENERATE_IMAGE("npa_generate_image"),
  NPA_RECALL("npa_recall"),
  READ_FILE("read_file"),
  READ_FILE_OUTLINE("read_file_outline"),
  RENDER_COMPOSE_PREVIEW("render_compose_preview"),
  RESOLVE_RESOURCE("resolve_resource"),
  REVIEW_CHANGES("review_changes"),
  RUN_JOURNEY("run_journey"),
  /**
   * The tool name ends in "command", not "tool".
   */
  RUN_SHELL_TOOL("run_shell_command"),
  SET_PLAN_STATE("set_plan_state"),
  TEST_PROJECT("test_project"),
  UPDATE_PROGRESS_UI("update_progress_ui"),
  VERSION_LOOKUP("version_lookup"),
  WAIT("wait"),
  WEB_SEARCH("web_search"),
  WRITE_FILE("write_file");

  /**
   * The default list is eight entries, in this fixed order.
   */
  companion object {
    /** The tools the built-in agent gets unless its configuration names others. */
    val defaultAgentToolList: List<ToolSetId> =
      listOf(READ_FILE, WRITE_FILE, LIST_FILES, FIND_FILES, GREP, RUN_SHELL_TOOL, ASK_USER, UPDATE_PROGRESS_UI)
  }
}
