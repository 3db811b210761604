package com.google.studiobot.agentsdk.tools

import com.google.studiobot.ui.tools.AuthMethodRequest

/** One field of a form an agent asks the user to fill in. */
data class ElicitationField(val name: String, val title: String, val type: String, val required: Boolean, val description: String?)

/** A form an agent asks the user to fill in; the answer is the values or a cancellation. */
data class ElicitationFormRequest(val message: String, val fields: List<ElicitationField>) : UserRequest<ElicitationFormResult>

sealed class ElicitationFormResult {
  data class Submitted(val values: Map<String, Any?>) : ElicitationFormResult()

  object Cancelled : ElicitationFormResult()
}

/** One sign-in method of an ACP agent, as the chat offers it. */
data class AuthMethodOption(val id: String, val name: String, val description: String?)

/** Asks the user which of an ACP agent's sign-in methods to use; the answer is the method's id (blank: none). */
data class AuthMethodSelectorRequest(override val agentId: String, override val agentName: String, override val options: List<AuthMethodOption>) :
  AuthMethodRequest
