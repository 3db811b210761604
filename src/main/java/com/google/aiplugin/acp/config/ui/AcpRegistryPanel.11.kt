/*
 * Renders an optional Node runtime update control for the registry panel. A launched effect checks
 * installation and then the latest version off the UI thread, storing the answers in remembered
 * state. Each recomposition reads that state and shows nothing, a progress row while updating, or
 * an update button with an optional failure note. Clicking the button passes the shared state
 * holders to doUpdate in a coroutine tied to this composition.
 */
package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.agents.npx.NodeRuntimeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.circularProgressStyle

// Offers an update of the Node runtime in the registry panel. Shows nothing until the runtime
// is known to be installed and either an update is available or one is in progress.
@Composable
fun NodeRuntimeUpdateAffordance(modifier: Modifier = Modifier) {
    val manager = NodeRuntimeManager.getInstance()
    // Null means the check has not finished yet, so the early return below hides the control both
    // while checking and when the runtime is not installed.
    val isInstalled = remember { mutableStateOf<Boolean?>(null) }
    val availableVersion = remember { mutableStateOf<String?>(null) }
    val isUpdating = remember { mutableStateOf(false) }
    val updateFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the checks run once when the composable enters composition rather than on
    // every recomposition; both manager calls run on Dispatchers.IO to keep them off the UI
    // thread.
    LaunchedEffect(Unit) {
        val installed = withContext(Dispatchers.IO) {
            manager.isInstalled()
        }
        isInstalled.value = installed
        // latestVersion is only queried when isInstalled is exactly true, so availableVersion
        // stays null otherwise.
        if (installed != true) return@LaunchedEffect

        availableVersion.value = withContext(Dispatchers.IO) {
            manager.latestVersion()
        }
    }

    if (isInstalled.value != true) return

    // Copied into a local val so the null checks below can smart-cast it, which a state property
    // read cannot be.
    val targetVersion = availableVersion.value
    // Example: installed, latestVersion returned null and no update running, so nothing is
    // rendered.
    if (targetVersion == null && !isUpdating.value) return

    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The progress row takes precedence over the button, even while a target version is still
        // set.
        if (isUpdating.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    style = JewelTheme.circularProgressStyle,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    AcpHostBundle.message("acp.runtime.updating"),
                    style = TextStyle(fontSize = 12.sp),
                )
            }
        } else if (targetVersion != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                DefaultButton(
                    onClick = { scope.launch { doUpdate(targetVersion, isUpdating, updateFailed, manager, availableVersion) } },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    updateButtonLabel(targetVersion)
                }
                if (updateFailed.value) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        AcpHostBundle.message("acp.runtime.update.failed"),
                        style = TextStyle(color = JewelTheme.globalColors.text.error, fontSize = 11.sp),
                    )
                }
            }
        }
    }
}
