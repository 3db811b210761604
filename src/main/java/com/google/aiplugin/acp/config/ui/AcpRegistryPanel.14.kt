package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.google.aiplugin.acp.AcpHostBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.circularProgressStyle

// Decoration around the search text field: search icon, placeholder while the query is empty,
// a spinner while the registry is being fetched, and a clear button once something is typed.
@Composable
private fun SearchHeaderDecoration(
  isFetching: Boolean,
  query: String,
  onQueryChange: (String) -> Unit,
  focusRequester: FocusRequester,
  textField: @Composable () -> Unit,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(
      key = AllIconsKeys.Actions.Search,
      contentDescription = null,
      modifier = Modifier.size(16.dp).padding(end = 6.dp),
    )
    // The weight lets the field take all width left over after the icon, spinner and clear button,
    // which keeps those pinned to the right edge.
    Box(modifier = Modifier.weight(1f)) {
      if (query.isEmpty()) {
        Text(
          AcpHostBundle.message("acp.registry.search.placeholder"),
          color = JewelTheme.globalColors.text.disabled,
        )
      }
      // Drawn after the placeholder so the field sits on top of it in the Box; the placeholder
      // only shows while the query is empty.
      textField()
    }
    if (isFetching) {
      CircularProgressIndicator(
        modifier = Modifier.size(14.dp),
        style = JewelTheme.circularProgressStyle,
      )
      // Only added while fetching, so no gap remains once the spinner goes away.
      Spacer(Modifier.width(8.dp))
    }
    if (query.isNotEmpty()) {
      // Clears the query and keeps focus in the search field.
      Text(
        " \u2715 ",
        modifier = Modifier
          .clickable {
            onQueryChange("")
            focusRequester.requestFocus()
          }
          .padding(horizontal = 4.dp),
        color = JewelTheme.globalColors.text.disabled,
      )
    }
  }
}
