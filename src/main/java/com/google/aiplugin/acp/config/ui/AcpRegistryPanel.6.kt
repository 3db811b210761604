package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpAgentInstaller
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.RemoteAcpAgentConfig
import com.google.aiplugin.acp.ui.AcpHostUi
import com.intellij.ide.BrowserUtil
import kotlin.math.max
import org.jetbrains.jewel.foundation.LocalGlobalColors
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

@Composable
private fun AcpDetailsPanel(
  agent: AcpRegistryEntry,
  isInstalled: Boolean,
  onInstall: () -> Unit,
  onUninstall: () -> Unit,
  modifier: Modifier = Modifier,
  isInstalling: Boolean = false,
  hasUpdate: Boolean = false,
  agentConfig: AcpAgentConfig? = null,
  onUpdateAgentConfig: ((String, AcpAgentConfig) -> Unit)? = null,
  onEditEnv: (() -> Unit)? = null,
  onEditArgs: (() -> Unit)? = null,
) {
  val scrollState = rememberScrollState()
  Box(modifier = modifier) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(16.dp)
        .verticalScroll(scrollState)
    ) {
      // Header
      Row(verticalAlignment = Alignment.CenterVertically) {
        val icon = agent.icon ?: ""
        AsyncAvatar(
          icon,
          modifier = Modifier.size(48.dp),
          monochrome = agent.isMonochromaticIcon
        )

        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text(agent.name, style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold))
            if (agent.isOfficial) {
              Spacer(Modifier.width(8.dp))
              Icon(
                AllIconsKeys.Actions.Checked,
                contentDescription = AcpHostBundle.message("acp.registry.details.official"),
                modifier = Modifier.size(16.dp)
              )
            }
          }
          val id = agent.id
          // The binary's own version wins over the version in the config. The result is recomputed
          // only when agent.id or agentConfig changes, not on every recomposition.
          val installedVer = remember(agent.id, agentConfig) {
            AcpAgentInstaller.getInstalledBinaryVersion(agent.id) ?: agentConfig?.version
          }
          // Trims and drops one leading "v", then one leading "V", so the text below adds exactly
          // one "v". Example: " V1.2.0 " becomes "1.2.0" and is shown as "v1.2.0".
          val cleanInstalled = installedVer?.trim()?.removePrefix("v")?.removePrefix("V")
          val cleanRemote = agent.version?.trim()?.removePrefix("v")?.removePrefix("V")

          // The order matters. The update form needs an installed version, a remote version and
          // hasUpdate. Without an installed version, the remote version is shown instead. Example:
          // installed "1.0", remote "1.1" gives " • v1.0 (v1.1 …available)".
          val versionText = when {
            isInstalled && !cleanInstalled.isNullOrBlank() && hasUpdate && !cleanRemote.isNullOrBlank() ->
              " • v$cleanInstalled (v$cleanRemote ${AcpHostBundle.message("acp.registry.details.version.available")})"
            isInstalled && !cleanInstalled.isNullOrBlank() -> " • v$cleanInstalled"
            !cleanRemote.isNullOrBlank() -> " • v$cleanRemote"
            else -> ""
          }
          Text("ID: $id$versionText", color = JewelTheme.globalColors.text.disabled, fontSize = 12.sp)
        }

        // While installing, a disabled button with an empty handler takes the place of every
        // action button.
        if (isInstalling) {
          OutlinedButton(
            onClick = {},
            modifier = Modifier.padding(start = 8.dp),
            enabled = false,
            content = { Text(AcpHostBundle.message("acp.registry.details.installing")) }
          )
        } else if (isInstalled) {
          // Whether the dropdown with the installed agent's actions is open
          val showInstalledDropdownState = remember(agent.id) {
            androidx.compose.runtime.mutableStateOf(
              false
            )
          }

          Box {
            if (hasUpdate) {
              val defaultContentColor = JewelTheme.defaultButtonStyle.colors.content
              DefaultButton(
                onClick = { showInstalledDropdownState.value = true },
                modifier = Modifier.padding(start = 8.dp)
              ) {
                DefaultButtonContent(primaryContentColor = defaultContentColor)
              }
            } else {
              val installGreen = AcpHostUi.Settings.installButtonBackground
              // The green background goes to overrideFocusColor, and the result is provided as
              // LocalGlobalColors only around this button's content.
              val localGlobalColors = AcpHostUi.overrideFocusColor(installGreen)
              val defaultContentColor = JewelTheme.defaultButtonStyle.colors.content
              CompositionLocalProvider(
                LocalGlobalColors provides localGlobalColors
              ) {
                InstalledButtonContent(
                  isExpanded = showInstalledDropdownState,
                  installGreen = installGreen,
                  primaryContentColor = defaultContentColor
                )
              }
            }

            // The popup exists only while the state is true. Dismissal, including a click outside,
            // sets it back to false.
            if (showInstalledDropdownState.value) {
              val popupPositionProvider =
                object : androidx.compose.ui.window.PopupPositionProvider {
                  // The popup's right edge lines up with the anchor's right edge, and the popup
                  // sits just below the anchor. Both axes are clamped so the popup stays inside
                  // the window. max(0, …) keeps the upper bound at least 0 when the popup is
                  // larger than the window; otherwise coerceIn would get an empty range and throw.
                  // Example: anchor right 300, popup width 200, window width 250 gives x = 100,
                  // clamped to 0..50, so x = 50.
                  override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                  ): IntOffset {
                    // Align right edge of popup with right edge of anchor
                    val x = (anchorBounds.right - popupContentSize.width)
                      .coerceIn(0, max(0, windowSize.width - popupContentSize.width))
                    // If the popup would run past the bottom of the window, y is pulled up and the
                    // popup then overlaps the anchor.
                    val y = anchorBounds.bottom.coerceIn(
                      0,
                      max(0, windowSize.height - popupContentSize.height)
                    )
                    return IntOffset(x, y)
                  }
                }

              Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { showInstalledDropdownState.value = false },
                properties = PopupProperties(
                  focusable = true,
                  dismissOnClickOutside = true
                )
              ) {
                PopupContent(
                  hasUpdate = hasUpdate,
                  onInstall = onInstall,
                  showInstalledDropdownState = showInstalledDropdownState,
                  onUninstall = onUninstall
                )
              }
            }
          }
        } else {
          val installGreen = AcpHostUi.Settings.installButtonBackground
          val localGlobalColors = AcpHostUi.overrideFocusColor(installGreen)
          val defaultContentColor = JewelTheme.defaultButtonStyle.colors.content
          CompositionLocalProvider(LocalGlobalColors provides localGlobalColors) {
            InstallButtonContent(
              installGreen = installGreen,
              primaryContentColor = defaultContentColor,
              onInstall = onInstall
            )
          }
        }
      }

      val agentDesc = agent.description
      // Both branches leave a 16dp gap above the next section. The description adds another 16dp
      // of bottom padding.
      if (!agentDesc.isNullOrBlank()) {
        Spacer(Modifier.height(16.dp))
        Text(
          agentDesc,
          fontSize = 13.sp,
          modifier = Modifier.padding(bottom = 16.dp)
        )
      } else {
        Spacer(Modifier.height(16.dp))
      }

      // Agent configuration section: command, args and env, shown if installed and config exists
      if (isInstalled && agentConfig != null) {
        Text(
          AcpHostBundle.message("acp.registry.details.configuration"),
          fontWeight = FontWeight.Bold,
          modifier = Modifier.padding(bottom = 6.dp)
        )
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(JewelTheme.globalColors.panelBackground)
            .border(1.dp, JewelTheme.globalColors.borders.normal)
            .padding(10.dp)
        ) {
          // An agent counts as built-in if its id matches this fixed id, or if it is local with no
          // command. Built-in agents get no edit callbacks and no auth section.
          val isBuiltInAgent = agent.id == "android-studio-agent-v2" ||
                               (agentConfig is LocalAcpAgentConfig && agentConfig.command == null)

          val showConfigButtons = !isBuiltInAgent
          val command = when (agentConfig) {
            is LocalAcpAgentConfig -> agentConfig.command
              ?: AcpHostBundle.message("acp.registry.details.command.builtin")

            is RemoteAcpAgentConfig -> agentConfig.url
            else -> AcpHostBundle.message("acp.registry.details.command.unknown")
          }
          // Remote configs are labelled as a URL, and everything else as a command.
          val commandLabel = if (agentConfig is RemoteAcpAgentConfig) {
            AcpHostBundle.message("acp.registry.details.url", command)
          } else {
            AcpHostBundle.message("acp.registry.details.command", command)
          }
          Text(commandLabel, fontSize = 12.sp)
          Spacer(Modifier.height(8.dp))

          // Only local configs carry args, so remote configs show an empty list.
          val argsList = if (agentConfig is LocalAcpAgentConfig) agentConfig.args else emptyList()
          // Args can be edited only for a local, non-built-in agent when an update callback was
          // given.
          AgentArgsRow(
            args = argsList,
            onEditArgs = if (agentConfig is LocalAcpAgentConfig && onUpdateAgentConfig != null && showConfigButtons) onEditArgs else null
          )

          Spacer(Modifier.height(8.dp))
          // Env is shown for every config type. Editing needs an update callback and a
          // non-built-in agent.
          AgentEnvRow(
            env = agentConfig.env,
            onEditEnv = if (onUpdateAgentConfig != null && showConfigButtons) onEditEnv else null
          )

          if (showConfigButtons) {
            // A blank command or URL counts as not configured.
            val isCommandConfigured = when (agentConfig) {
              is LocalAcpAgentConfig -> !agentConfig.command.isNullOrBlank()
              is RemoteAcpAgentConfig -> agentConfig.url.isNotBlank()
              else -> false
            }
            // Inside this branch showConfigButtons is already true, so the env condition reduces
            // to having an update callback.
            AgentAuthSection(
              agent = agent,
              agentConfig = agentConfig,
              isCommandConfigured = isCommandConfigured,
              onUpdateAgentConfig = onUpdateAgentConfig,
              showConfigButtons = true,
              onEditEnv = if (onUpdateAgentConfig != null && showConfigButtons) onEditEnv else null
            )
          }
        }
        Spacer(Modifier.height(16.dp))
      }

      agent.distribution?.let { dist ->
        Text(
          AcpHostBundle.message("acp.registry.details.distribution.packages"),
          fontWeight = FontWeight.Bold,
          modifier = Modifier.padding(bottom = 6.dp)
        )
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(JewelTheme.globalColors.panelBackground)
            .border(1.dp, JewelTheme.globalColors.borders.normal)
            .padding(8.dp)
        ) {
          dist.npx?.let {
            Text("npx: ${it.pkg}", fontSize = 12.sp)
          }
          dist.uvx?.let {
            Text("uvx: ${it.pkg}", fontSize = 12.sp)
          }
          // An empty binary map is skipped. Otherwise its keys are listed, comma-separated.
          dist.binary?.takeIf { it.isNotEmpty() }?.let { binMap ->
            Text(
              AcpHostBundle.message(
                "acp.registry.details.binary.platforms",
                binMap.keys.joinToString(", ")
              ),
              fontSize = 12.sp
            )
          }
        }
        Spacer(Modifier.height(16.dp))
      }

      val authorsList = agent.authors
      // Null and empty author lists are both skipped.
      if (!authorsList.isNullOrEmpty()) {
        MetadataItem(AcpHostBundle.message("acp.registry.details.authors"), authorsList.joinToString(", "))
      }
      agent.license?.let {
        MetadataItem(AcpHostBundle.message("acp.registry.details.license"), it)
      }

      Spacer(Modifier.height(12.dp))
      agent.website?.takeIf { !it.isNullOrBlank() && (it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)) }?.let { url ->
        val linkText = "${AcpHostBundle.message("acp.registry.details.website")} ↗"
        Link(
          text = linkText,
          onClick = { BrowserUtil.browse(url) }
        )
      }
      agent.repository?.takeIf { !it.isNullOrBlank() && (it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)) }?.let { url ->
        val linkText = "${AcpHostBundle.message("acp.registry.details.repository")} ↗"
        Link(
          text = linkText,
          onClick = { BrowserUtil.browse(url) }
        )
      }
    }
  }
}
