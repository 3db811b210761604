/*
 * Converts SDK permission types into the enums that PermissionEvaluated events carry. One function
 * maps a request's concrete class to a category, with OTHER for unmatched classes. The other maps
 * the configured PermissionMode to the reported mode. JvmName fixes the generated Java class name
 * for these top-level functions.
 */
@file:JvmName("InvocationContextImplKt")

package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.McpPermission
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.UrlPermission

// Internal mapping.
// Maps a permission request to the category reported in
// ConversationEvent.PermissionEvaluated.

internal fun AbstractPermissionRequest.getPermissionType():
    PermissionEvaluated.PermissionType =
    when (this) {
      is ExecutePermission.ExecutePermissionRequest -> PermissionEvaluated.PermissionType.EXECUTE
      is FilePermissionRequest -> PermissionEvaluated.PermissionType.FILE
      is UrlPermission.UrlPermissionRequest -> PermissionEvaluated.PermissionType.URL
      is McpPermission.McpPermissionRequest -> PermissionEvaluated.PermissionType.MCP
      else -> PermissionEvaluated.PermissionType.OTHER
    }

// Internal mapping.
// Maps a PermissionMode to the mode reported in
// ConversationEvent.PermissionEvaluated.

internal fun PermissionMode.toEvaluatedMode(): PermissionEvaluated.PermissionMode =
    when (this) {
      // The when has no else branch, so it must be exhaustive. If a PermissionMode value is added,
      // compilation fails here until that value is mapped.
      PermissionMode.STRICT -> PermissionEvaluated.PermissionMode.STRICT
      // AGENT_SUPERVISION is reported under the event's SUPERVISED name, and FULL_YOLO below
      // becomes YOLO.
      PermissionMode.AGENT_SUPERVISION -> PermissionEvaluated.PermissionMode.SUPERVISED
      PermissionMode.FULL_YOLO -> PermissionEvaluated.PermissionMode.YOLO
    }
