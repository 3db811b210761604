package com.google.studiobot.datamodel.icons

/** The icon a tool call or a permission prompt shows. */
enum class ToolIconEnum {
  EXECUTE,
  WEB,
  PLAN,
  FILE,
}
