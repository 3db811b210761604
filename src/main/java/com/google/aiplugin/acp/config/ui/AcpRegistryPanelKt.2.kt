package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Private composables that show a labelled summary row for agent arguments and
// environment variables, with an optional edit button.

@Composable
private fun AgentArgsRow(
  args: List<String>,
  modifier: Modifier = Modifier,
  onEdit: (() -> Unit)? = null
) {
  val argsSummary = if (args.isNotEmpty()) {
    // Arguments are joined with single spaces, so ["-v", "x"] reads "-v x".
    args.joinToString(" ")
  } else {
    AcpHostBundle.message("acp.registry.details.none")
  }
  Row(
    modifier = modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.SpaceBetween
  ) {
    // The weight with fill = false lets the label shrink and ellipsize after two lines, so long
    // arguments never push the edit button out of the row.
    Text(
      text = AcpHostBundle.message("acp.registry.details.args", argsSummary),
      fontSize = 12.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
      modifier = Modifier.weight(1f, fill = false)
    )
    // Spacer and button appear only with an edit callback; otherwise the label has the whole row.
    if (onEdit != null) {
      Spacer(modifier = Modifier.width(8.dp))
      OutlinedButton(onClick = onEdit) { Icon(key = AllIconsKeys.Actions.Edit, contentDescription = AcpHostBundle.message("acp.registry.customize.edit")) }
    }
  }
}

@Composable
private fun AgentEnvRow(
  env: Map<String, String>,
  modifier: Modifier = Modifier,
  onEdit: (() -> Unit)? = null
) {
  // An empty map shows the shared "none" text, not a count of zero.
  val envSummary = if (env.isNotEmpty()) {
    // Only the count and key names are shown, never the values; keys A and B give 2 and "A, B".
    AcpHostBundle.message("acp.registry.details.env.summary", env.size, env.keys.joinToString(", "))
  } else {
    AcpHostBundle.message("acp.registry.details.none")
  }
  Row(
    modifier = modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.SpaceBetween
  ) {
    Text(
      text = AcpHostBundle.message("acp.registry.details.env", envSummary),
      fontSize = 12.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
      modifier = Modifier.weight(1f, fill = false)
    )
    if (onEdit != null) {
      Spacer(modifier = Modifier.width(8.dp))
      OutlinedButton(onClick = onEdit) { Icon(key = AllIconsKeys.Actions.Edit, contentDescription = AcpHostBundle.message("acp.registry.customize.edit")) }
    }
  }
}
