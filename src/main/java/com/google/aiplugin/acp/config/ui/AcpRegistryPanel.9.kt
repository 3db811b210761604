package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import com.agentclientprotocol.model.AuthMethod
import com.agentclientprotocol.model.AuthMethodId
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpAgentConfig
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.LocalAcpAgentConfig
import com.google.aiplugin.acp.config.RemoteAcpAgentConfig
import com.google.studiobot.agentsdk.acp.AcpProcessManager
import com.google.studiobot.agentsdk.acp.dialect.AcpDialects
import com.google.studiobot.agentsdk.acp.dialect.selectAuthMethod
import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.circularProgressStyle

// Shows the sign-in state, the auth-method picker, the sign-out and sign-in
// buttons and any sign-in error for one registry agent.
@Composable
private fun AgentAuthSection(
  agent: AcpRegistryEntry,
  agentConfig: AcpAgentConfig,
  isCommandSet: Boolean,
  onUpdateAgentConfig: (String, AcpAgentConfig) -> Unit,
  includeLeadingDivider: Boolean = false,
  onEditEnv: (() -> Unit)? = null,
) {
  // Single-project operations (sign-in, kill, auth handler) use the first non-disposed open
  // project, falling back to the default project when none is open.
  val allProjects = ProjectManager.getInstance().openProjects.filter { !it.isDisposed }
  val project = allProjects.firstOrNull() ?: ProjectManager.getInstance().defaultProject
  val processManager = AcpProcessManager.getInstance(project)
  val scope = rememberCoroutineScope()

  // Track auth state from all open projects.
  val allAuthStates = remember(allProjects) {
    // Merge auth states from every open project. With `+`, a later project's entry replaces an
    // earlier one for the same agent id. With no open projects, the default project's flow is
    // used.
    allProjects.map { AcpProcessManager.getInstance(it).authStates }
      .let { flows ->
        if (flows.isEmpty()) AcpProcessManager.getInstance(project).authStates
        else if (flows.size == 1) flows[0]
        else kotlinx.coroutines.flow.combine(flows) { states ->
          states.reduce { acc, map -> acc + map }
        }
      }
  }
  // The collected map starts empty until the first emission, so isSigningIn also checks
  // isAuthenticated directly to avoid briefly showing a signed-in agent as signed out.
  val authStates by allAuthStates.collectAsState(emptyMap())
  val isSignedIn = authStates[agent.id] == true || processManager.isAuthenticated(agent.id) ||
    allProjects.any { p -> AcpProcessManager.getInstance(p).isAuthenticated(agent.id) }

  // Keyed on agent.id so that progress flags and messages reset when the panel shows a different
  // agent.
  var isSigningIn by remember(agent.id) { mutableStateOf(false) }
  var isSigningOut by remember(agent.id) { mutableStateOf(false) }
  var signInResult by remember(agent.id) { mutableStateOf<String?>(null) }
  var isSignInError by remember(agent.id) { mutableStateOf(false) }
  var showMethodDropdown by remember(agent.id) { mutableStateOf(false) }
  var isLoadingAuthMethods by remember(agent.id) { mutableStateOf(false) }

  val dialect = remember(agent.id) { AcpDialects.resolve(agent.id) }

  // Initialize available auth methods from the live connection or stored config
  val connection = processManager.getConnection(agent.id)
    ?: allProjects.firstNotNullOfOrNull {
      AcpProcessManager.getInstance(it).getConnection(agent.id)
    }
  val installTimeAuthMethods = connection?.agentInfo
    ?.let { info -> processManager.createAuthHandler(agent.id).getAuthMethods(info) }
    ?: emptyList()
  val configuredMethod = agentConfig.authMethod?.let {
    AuthMethod.AgentAuth(AuthMethodId(it), it)
  }
  // Computed once per agent.id. Later changes to the connection or config do not recompute it
  // here; the LaunchedEffect below refreshes it. Fallback order: discovered methods passed through
  // the dialect, then the configured method, then the dialect's defaults.
  var availableAuthMethods by remember(agent.id) {
    mutableStateOf(
      installTimeAuthMethods.takeIf { it.isNotEmpty() }
        ?.let { dialect.authMethods(it) }
        ?: configuredMethod?.let(::listOf)
        ?: dialect.authMethods(null),
    )
  }

  // Refresh the auth methods from the agent whenever its command or config changes.
  LaunchedEffect(
    agent.id,
    isCommandSet,
    (agentConfig as? LocalAcpAgentConfig)?.command,
    (agentConfig as? LocalAcpAgentConfig)?.args,
    (agentConfig as? LocalAcpAgentConfig)?.cwd,
    (agentConfig as? RemoteAcpAgentConfig)?.url,
    agentConfig.env,
  ) {
    // Restarts whenever the agent id, command state or any connection-relevant config value
    // changes. When no command is set, nothing is fetched and the list keeps its initial value.
    if (isCommandSet) {
      // Show the loading state only when there is nothing to display yet. Otherwise the previous
      // list stays visible while the refresh runs.
      if (availableAuthMethods.isEmpty()) isLoadingAuthMethods = true
      try {
        val methods = processManager.getAuthMethods(agent.id, agentConfig)
        availableAuthMethods = methods.takeIf { it.isNotEmpty() }
          ?.let { dialect.authMethods(it) }
          ?: configuredMethod?.let(::listOf)
          ?: dialect.authMethods(null)
      } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrow so that a restart of the effect really cancels this fetch; otherwise the catch
        // below would swallow the cancellation.
        throw e
      } catch (e: Exception) {
        // On failure the previous list is kept.
        LOG.debug("Failed to discover auth methods for ${agent.id}", e)
      } finally {
        isLoadingAuthMethods = false
      }
    }
  }

  // With no methods, render only the loading row while a fetch runs; otherwise render nothing at
  // all.
  if (availableAuthMethods.isEmpty()) {
    if (isLoadingAuthMethods && isCommandSet) {
      Column(modifier = Modifier.fillMaxWidth()) {
        if (includeLeadingDivider) {
          Spacer(Modifier.height(10.dp))
          org.jetbrains.jewel.ui.component.Divider(orientation = org.jetbrains.jewel.ui.Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
          Spacer(Modifier.height(8.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
          org.jetbrains.jewel.ui.component.CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            style = org.jetbrains.jewel.foundation.theme.JewelTheme.circularProgressStyle,
          )
          Spacer(Modifier.width(8.dp))
          Text(
            AcpHostBundle.message("acp.auth.initializing"),
            color = JewelTheme.globalColors.text.normal,
            fontSize = 11.sp,
          )
        }
      }
    }
    return
  }

  // The dialect chooses among the stored preference and the available list. The result is looked
  // up by id below, so a choice that is not in the list falls back to the first entry.
  val selectedMethodId = selectAuthMethod(
    dialect = dialect,
    configuredMethod = agentConfig.authMethod,
    availableMethods = availableAuthMethods,
  )?.id
  // Fall back to the first available method if the selected one isn't listed.
  val resolvedMethod = availableAuthMethods.firstOrNull { it.id == selectedMethodId }
    ?: availableAuthMethods.firstOrNull()

  Column(modifier = Modifier.fillMaxWidth()) {
    if (includeLeadingDivider) {
      Spacer(Modifier.height(10.dp))
      org.jetbrains.jewel.ui.component.Divider(orientation = org.jetbrains.jewel.ui.Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
      Spacer(Modifier.height(8.dp))
    }
    Text(
      AcpHostBundle.message("acp.auth.method"),
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(4.dp))

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Auth method selector, shown when there is more than one option
      if (availableAuthMethods.size > 1 && onUpdateAgentConfig != null) {
        Box(modifier = Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
          OutlinedButton(
            onClick = { showMethodDropdown = true },
            enabled = !isSigningIn && isCommandSet,
          ) {
            Text(
              text = resolvedMethod?.name ?: AcpHostBundle.message("acp.auth.signin"), 
              fontSize = 11.sp,
              overflow = TextOverflow.Ellipsis,
              softWrap = false,
              maxLines = 1
            )
          }

          if (showMethodDropdown) {
            Popup(
              popupPositionProvider = object : PopupPositionProvider {
                override fun calculatePosition(
                  anchorBounds: IntRect,
                  windowSize: IntSize,
                  layoutDirection: LayoutDirection,
                  popupContentSize: IntSize,
                ): IntOffset {
                  // Left-align the popup under the anchor and clamp it inside the window. The
                  // maxOf(0, ...) keeps the upper bound from dropping below zero when the popup is
                  // larger than the window, because coerceIn throws if its minimum exceeds its
                  // maximum.
                  return IntOffset(
                    x = anchorBounds.left.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)),
                    y = anchorBounds.bottom.coerceIn(0, maxOf(0, windowSize.height - popupContentSize.height)),
                  )
                }
              },
              properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
              onDismissRequest = { showMethodDropdown = false }
            ) {
              Column(
                modifier = Modifier
                  .wrapContentWidth()
                  .widthIn(max = 400.dp)
                  .background(JewelTheme.globalColors.panelBackground)
                  .border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp))
                  .shadow(4.dp, RoundedCornerShape(4.dp))
                  .padding(4.dp)
              ) {
                availableAuthMethods.forEach { method ->
                  Box(
                    modifier = Modifier
                      .fillMaxWidth()
                      .clickable {
                        // Persist the choice, clear any earlier result, and reorder the local list
                        // so the UI reflects the choice without waiting for a refresh.
                        showMethodDropdown = false
                        onUpdateAgentConfig(
                          agent.id,
                          agentConfig.agentConfigForAuthMethod(method.id.value),
                        )
                        signInResult = null
                        isSignInError = false
                        availableAuthMethods = prioritizeAuthMethod(availableAuthMethods, method.id.value)
                      }
                      .background(
                        if (method.id.value == agentConfig.authMethod) JewelTheme.globalColors.panelBackground.copy(alpha = 0.8f)
                        else JewelTheme.globalColors.panelBackground,
                        RoundedCornerShape(4.dp)
                      )
                      .padding(horizontal = 6.dp, vertical = 4.dp),
                  ) {
                    Column {
                      Text(
                        text = method.name,
                        fontSize = 11.sp,
                        fontWeight = if (method.id.value == agentConfig.authMethod) FontWeight.Bold else FontWeight.Normal,
                        color = JewelTheme.globalColors.text.normal,
                      )
                      method.description?.takeIf { it.isNotBlank() }?.let { description ->
                        Text(
                          text = description,
                          fontSize = 10.sp,
                          color = JewelTheme.globalColors.text.disabled,
                        )
                      }
                    }
                  }
                }
              }
            }
          }
        }
      } else {
        // With one method, show its name as plain text. If there is no name, a weighted spacer
        // still pushes the buttons to the right.
        resolvedMethod?.name?.takeIf { it.isNotEmpty() }?.let { methodName ->
          Text(
            text = methodName,
            modifier = Modifier.weight(1f, fill = false),
            color = JewelTheme.globalColors.text.disabled,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
          )
        } ?: Spacer(modifier = Modifier.weight(1f))
      }

      Spacer(Modifier.width(8.dp))

      val currentMethod = resolvedMethod
      // Use the agent's own logout support when a connection exists; otherwise offer sign-out
      // whenever any method is listed.
      val showSignOutButton = (connection?.agentInfo
        ?.let { info -> processManager.createAuthHandler(agent.id).isLogoutSupported(info) }
        ?: availableAuthMethods.isNotEmpty())

      // With several methods the label omits a method name, since the picker button already shows
      // it.
      val buttonText = when {
        isSigningIn -> AcpHostBundle.message("acp.auth.signingin")
        isSignedIn -> {
          when {
            availableAuthMethods.size > 1 -> AcpHostBundle.message("acp.auth.reauthenticate")
            currentMethod != null -> AcpHostBundle.message("acp.auth.reauthenticate.with", currentMethod.name)
            else -> AcpHostBundle.message("acp.auth.reauthenticate")
          }
        }
        availableAuthMethods.size > 1 -> AcpHostBundle.message("acp.auth.signin")
        currentMethod != null -> AcpHostBundle.message("acp.auth.signin.with", currentMethod.name)
        else -> AcpHostBundle.message("acp.auth.signin")
      }

      Row(verticalAlignment = Alignment.CenterVertically) {
        if (showSignOutButton) {
          OutlinedButton(
            onClick = {
              scope.launch {
                isSigningOut = true
                signInResult = null
                isSignInError = false
                try {
                  // Sign the agent out in every open project.
                  val managersToSignOut = if (allProjects.isEmpty()) listOf(processManager)
                    else allProjects.map { AcpProcessManager.getInstance(it) }
                  managersToSignOut.forEach { pm ->
                    pm.getConnection(agent.id)?.let { conn ->
                      pm.signOut(agent.id, agentConfig, conn)
                    } ?: run {
                      // With no live connection, open a temporary one just to sign out. A failed
                      // open is ignored because only onSuccess is handled.
                      pm.openConnection(agent.id, agentConfig, emptyList())
                        .onSuccess { pm.signOut(agent.id, agentConfig, it) }
                    }
                  }
                  // Fallback: if no project has an active connection, kill to clear state
                  if (managersToSignOut.none { pm ->
                        pm.getConnection(agent.id) != null
                      }) {
                    processManager.kill(agent.id)
                  }
                  signInResult = AcpHostBundle.message("acp.auth.signedout")
                  isSignInError = false
                } catch (e: kotlinx.coroutines.CancellationException) {
                  throw e
                } catch (e: Exception) {
                  signInResult = AcpHostBundle.message("acp.registry.error.logout.failed")
                  isSignInError = true
                } finally {
                  isSigningOut = false
                }
              }
            },
            enabled = !isSigningIn && !isSigningOut && isCommandSet,
          ) {
            if (isSigningOut) {
              org.jetbrains.jewel.ui.component.CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                style = org.jetbrains.jewel.foundation.theme.JewelTheme.circularProgressStyle,
              )
            } else {
              Text(
                text = AcpHostBundle.message("acp.auth.signout"),
                color = JewelTheme.globalColors.text.normal,
                fontSize = 11.sp
              )
            }
          }
          Spacer(Modifier.width(8.dp))
        }

        DefaultButton(
          onClick = {
          scope.launch {
            isSigningIn = true
            signInResult = null
            isSignInError = false

            try {
              // Apply the selected auth method to the config used for sign-in.
              val effectiveConfig = currentMethod?.let {
                // Sign in with the method shown on screen, even when it is only the fallback and
                // was never saved to the config.
                agentConfig.agentConfigForAuthMethod(it.id.value)
              } ?: agentConfig

              // A null env is treated as empty for the required-key check.
              val resolvedEnv = effectiveConfig.env?.toMutableMap() ?: mutableMapOf()
              val missingKeys = dialect.requiredAuthEnvKeys(
                authMethodId = currentMethod?.id?.value,
                resolvedEnv = resolvedEnv,
              )
              // Stop before contacting the agent when required variables are missing, and open the
              // environment editor if one is provided.
              if (missingKeys.isNotEmpty()) {
                isSignInError = true
                signInResult = AcpHostBundle.message("acp.registry.error.signin.missing.env", missingKeys.joinToString(", "))
                if (onEditEnv != null) onEditEnv()
                return@launch
              }

              // Sign-in runs only through the first project's manager, unlike sign-out, which
              // covers every open project.
              val result = processManager.signIn(agent.id, effectiveConfig)
              result.fold(
                onSuccess = { message ->
                  signInResult = message
                  isSignInError = false
                  // Start the process in the background
                  effectiveConfig.let { config ->
                    launch {
                      try {
                        // Mark other running processes for this agent as stale
                        processManager.markAgentAsStale(agent.id)
                        processManager.start(agent.id, config)
                      } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                      } catch (e: Exception) {
                        LOG.debug("Background warmup start failed for ${agent.id}", e)
                      }
                    }
                  }
                },
                onFailure = { error ->
                  signInResult = error.message ?: AcpHostBundle.message("acp.registry.error.signin.ff")
                  isSignInError = true
                }
              )
            } catch (e: kotlinx.coroutines.CancellationException) {
              throw e
            } catch (e: Exception) {
              signInResult = AcpHostBundle.message("acp.registry.error.signin.failed")
              isSignInError = true
            } finally {
              isSigningIn = false
            }
          }
        },
          enabled = !isSigningIn && !isSigningOut && isCommandSet,
        ) {
          if (isSigningIn) {
            org.jetbrains.jewel.ui.component.CircularProgressIndicator(
              modifier = Modifier.size(12.dp),
              style = org.jetbrains.jewel.foundation.theme.JewelTheme.circularProgressStyle
            )
            Spacer(Modifier.width(4.dp))
          }
          Text(text = buttonText, fontSize = 11.sp)
        }
      }
    }

    // Blank messages are not shown.
    signInResult?.takeIf { it.isNotBlank() }?.let { result ->
      Spacer(Modifier.height(4.dp))
      val color = if (isSignInError) JewelTheme.globalColors.text.error else JewelTheme.globalColors.text.normal
      Text(text = result, color = color, fontSize = 11.sp)
      // The environment link appears based on case-insensitive keywords in the error text, so a
      // reworded message can hide it.
      if (isSignInError && onEditEnv != null && (result.contains("API_KEY", ignoreCase = true) || result.contains("api key", ignoreCase = true) || result.contains("token", ignoreCase = true) || result.contains("not set", ignoreCase = true))) {
        Spacer(Modifier.height(2.dp))
        Link(text = AcpHostBundle.message("acp.registry.button.environment"), onClick = onEditEnv)
      }
    }
  }
}
