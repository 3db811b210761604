package com.google.studiobot.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.agentsdk.tools.UserRequest

/** An ACP agent's request to pick one of its sign-in methods. */
interface AuthMethodRequest : UserRequest<String> {
  val agentId: String
}

/** Placeholder: the ask-user choices belong to a later issue. */
@Composable
fun AskUserPanel(
  userRequest: UserRequest<*>,
  onSubmit: (List<String>) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onCancel: () -> Unit,
) {}

/** Placeholder: the MCP/ACP elicitation form belongs to the ACP issue (A8). */
@Composable
fun ElicitationFormPanel(
  userRequest: UserRequest<*>,
  onSubmit: (Map<String, Any?>) -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {}

/** Placeholder: the auth-method selector belongs to the ACP issue (A6). */
@Composable
fun AuthMethodSelectorPanel(
  userRequest: AuthMethodRequest,
  onMethodSelected: (String) -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {}
