package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState

/** Placeholder: the tool-call approval card belongs to the permissions issue (C9). */
@Composable
fun PermissionApprovalPanel(
  permissionsApprovalUiState: PermissionsApprovalUiState,
  onEvent: (PermissionsApprovalEvent) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onCancel: () -> Unit,
) {}
