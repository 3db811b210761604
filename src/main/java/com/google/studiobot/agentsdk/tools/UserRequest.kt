package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.permissions.ApprovalOption
import com.google.studiobot.agentsdk.permissions.ApprovalOptions

/** A question the agent asks the user; [R] is the type of the answer. */
interface UserRequest<R>

/** Asks the user to approve a tool's permission request; [respond] answers with the chosen option (null: not allowed). */
class PermissionUserRequest(val approvalOptions: ApprovalOptions) : UserRequest<ApprovalOption?> {
  internal var onResponse: (ApprovalOption?) -> Unit = {}

  fun respond(option: ApprovalOption?) = onResponse(option)
}

/** Asks the user [question]; the answer is the [options] the user chose. */
data class AskUserRequest(val question: String, val options: List<String>) : UserRequest<List<String>>
