package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.JBColor
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/**
 * Shows at most one of four states, checked in order: update running, install link, failure with
 * retry, update link. It renders nothing when installed with no update known.
 */
@Composable
internal fun NodeRuntimeUpdateAffordance(modifier: Modifier = Modifier) {
    // Read once when the composable enters composition; after that only the listener and the click
    // handlers change these values.
    var isInstalled by remember { mutableStateOf<Boolean?>(NodeJsEnvironment.isManaged) }
    var availableUpdateVersion by remember {
        mutableStateOf<String?>(NodeJsEnvironment.availableUpdate())
    }
    var isUpdating by remember { mutableStateOf(false) }
    var updateFailed by remember { mutableStateOf(false) }

    // Keep the affordance in sync with managed runtime installs, uninstalls and update checks.
    DisposableEffect(Unit) {
        // The connection has no parent disposable, so it lives only until onDispose below
        // disconnects it.
        val disposable = ApplicationManager.getApplication().messageBus.connect()
        disposable.subscribe(
            AcpRuntimeEnvironmentMonitor.TOPIC,
            object : AcpRuntimeEnvironmentListener {
                override fun managedNodeUninstalled() {
                    availableUpdateVersion = null
                    isInstalled = false
                    isUpdating = false
                }

                override fun managedNodeInstalled() {
                    // Re-read rather than assume true, so the flag matches what the environment
                    // reports.
                    isInstalled = NodeJsEnvironment.isManaged
                    isUpdating = false
                    availableUpdateVersion = NodeJsEnvironment.availableUpdate()
                }

                override fun runtimeUpdateIndexFetchFailed() {
                    // Ask the monitor to fetch the update index again.
                    AcpRuntimeEnvironmentMonitor.getInstance().recheckNow()
                }

                override fun nodeRuntimeUpdateCheckFinished(updateVersion: String?) {
                    availableUpdateVersion = updateVersion
                }
            }
        )
        // Stops listener callbacks from writing state after the composable leaves composition.
        onDispose { disposable.dispose() }
    }

    when {
        // Checked first so the running message wins over every other state.
        isUpdating -> {
            // Feedback while an update started from this panel is running.
            Text(
                AcpHostBundle.message("acp.runtime.update.updating"),
                style = TextStyle(fontSize = 12.sp),
            )
        }
        // A null value counts as not installed.
        isInstalled != true -> {
            // No managed runtime yet: offer to install one.
            IntelliJLink(
                label = AcpHostBundle.message("acp.runtime.install"),
                onClick = {
                    NodeJsEnvironment.ensureManagedNode { success ->
                        if (!success) {
                            // The state change is posted with invokeLater, so it is applied on the
                            // UI thread.
                            ApplicationManager.getApplication().invokeLater {
                                updateFailed = true
                            }
                        }
                        // On success the install listener refreshes the state.
                    }
                },
                padding = PaddingValues(0.dp, 0.dp, 0.dp, 0.dp),
            )
        }
        // Only reached when a managed runtime is recorded as installed, because the install branch
        // is checked first.
        updateFailed -> {
            Text(
                AcpHostBundle.message("acp.runtime.update.unavailable"),
                style = TextStyle(fontSize = 12.sp),
            )
            Text(
                AcpHostBundle.message("acp.runtime.update.retry"),
                modifier = Modifier.clickable {
                    // Cleared before retrying so the failure text goes away at once and a new
                    // failure can set it again.
                    updateFailed = false
                    if (isInstalled == true) {
                        NodeJsEnvironment.ensureManagedNode(force = true) { success ->
                            // A successful forced install is the latest release, so the update chip can be cleared.
                            ApplicationManager.getApplication().invokeLater {
                                if (success) {
                                    availableUpdateVersion = null
                                } else {
                                    updateFailed = true
                                }
                            }
                        }
                    } else {
                        // Re-read whether a managed runtime exists before retrying.
                        isInstalled = NodeJsEnvironment.isManaged
                        // A forced install is requested only if a managed runtime exists now.
                        NodeJsEnvironment.ensureManagedNode(force = isInstalled == true) { success ->
                            // On success the install listener refreshes the state.
                            if (!success) {
                                ApplicationManager.getApplication().invokeLater {
                                    updateFailed = true
                                }
                            }
                        }
                    }
                },
                style = TextStyle(
                    color = JBColor.namedColor("Link.activeForeground").toComposeColor(),
                    textDecoration = TextDecoration.Underline,
                    fontSize = 12.sp,
                )
            )
        }
        // Only offer an update for a managed install.
        availableUpdateVersion != null && isInstalled == true -> {
            // Delegated state can't be smart-cast, so it is copied into a non-null local; the
            // branch condition already excludes null.
            val targetVersion = availableUpdateVersion ?: return

            Tooltip(
                tooltip = {
                    Text(
                        text = AcpHostBundle.message("acp.runtime.update.to", targetVersion),
                        style = TextStyle(fontSize = 12.sp),
                    )
                },
            ) {
                IntelliJLink(
                    label = AcpHostBundle.message("acp.runtime.update.link"),
                    onClick = {
                        isUpdating = true
                        updateFailed = false
                        NodeJsEnvironment.ensureManagedNode(force = true) { success ->
                            // On success the install listener clears `isUpdating` once the install finishes.
                            ApplicationManager.getApplication().invokeLater {
                                if (success) {
                                    // Clearing the version makes this branch stop matching once
                                    // the update finishes.
                                    availableUpdateVersion = null
                                } else {
                                    // Failure means no fresh install was written, so clear the spinner here.
                                    isUpdating = false
                                    updateFailed = true
                                }
                            }
                        }
                    },
                    padding = PaddingValues(0.dp, 0.dp, 0.dp, 0.dp)
                )
            }
        }
    }
}
