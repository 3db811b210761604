package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.agentclientprotocol.model.AuthMethod
import com.google.aiplugin.acp.AcpHostBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Appends an empty argument row, moves focus to it and scrolls the list.
private fun addArgumentRow(argsList: SnapshotStateList<ArgRowState>, scope: CoroutineScope, nextId: Long, onNextIdChange: (Long) -> Unit, onFocusTargetChange: (FocusRequester) -> Unit, scrollState: ScrollState) {
  val id = nextId
  // The current value becomes this row's id and the caller stores the increment, so the next row
  // gets a different id. The caller must keep that value or ids will repeat.
  onNextIdChange(nextId + 1)
  val state = ArgRowState(id, "")
  argsList.add(state)
  onFocusTargetChange(state.focusRequester)
  // animateScrollTo suspends, so it runs in a coroutine launched on the given scope.
  scope.launch {
    scrollState.animateScrollTo(scrollState.maxValue)
  }
}

@Composable
private fun AuthMethodLabel(selectedMethod: AuthMethod?) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // With no method selected, the sign-in text is shown instead.
    Text(
      text = selectedMethod?.name ?: AcpHostBundle.message("acp.auth.signin"),
      fontSize = 11.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    Spacer(modifier = Modifier.width(4.dp))
    // The chevron is decorative next to the label, so it has no content description.
    Icon(
      key = AllIconsKeys.General.ChevronDown,
      contentDescription = null,
      modifier = Modifier.size(10.dp),
    )
  }
}
