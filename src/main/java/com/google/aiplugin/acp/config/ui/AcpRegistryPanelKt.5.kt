package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.agentclientprotocol.model.AuthMethod
import com.google.aiplugin.acp.AcpHostBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

// Sign-out and sign-in button labels of the agent auth section, with the small
// state accessors that the section uses to read and write its flags and results.

@Composable
private fun signOutLabel(isSigningOut: MutableState<Boolean>) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Reading the flag here, during composition, subscribes this label to it, so toggling
        // isSigningOut swaps between the spinner row and the plain text.
        if (readIsSigningOut(isSigningOut)) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                style = JewelTheme.circularProgressStyle,
            )
            // Keeps the 12 dp spinner apart from the text. The sizes match the sign-in label so
            // both buttons render alike.
            Spacer(modifier = Modifier.width(6.dp))
            Text(AcpHostBundle.message("acp.auth.signingout"), fontSize = 11.sp)
        } else {
            Text(AcpHostBundle.message("acp.auth.signout"), fontSize = 11.sp)
        }
    }
}

@Composable
private fun signInLabel(
    buttonLabel: String,
    isSigningIn: MutableState<Boolean>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Same pattern as the sign-out label: the read ties recomposition to isSigningIn, and
        // while it is true the caller's buttonLabel is hidden.
        if (readIsSigningIn(isSigningIn)) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                style = JewelTheme.circularProgressStyle,
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(AcpHostBundle.message("acp.auth.signingin"), fontSize = 11.sp)
        } else {
            // buttonLabel is shown as given, so the caller decides the idle text.
            Text(buttonLabel, fontSize = 11.sp)
        }
    }
}

// ── State accessor helpers ──────────────────────────────────────────────

private fun readAuthStates(state: State<Map<String, Boolean>>): Map<String, Boolean> = state.value

private fun readIsSigningIn(state: MutableState<Boolean>): Boolean = state.value
/**
 * Setting .value on the state recomposes every composable that read it, such as signInLabel for
 * isSigningIn.
 */
private fun writeIsSigningIn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readIsSigningOut(state: MutableState<Boolean>): Boolean = state.value
private fun writeIsSigningOut(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSignInResult(state: MutableState<String?>): String? = state.value
private fun writeSignInResult(state: MutableState<String?>, value: String?) { state.value = value }

private fun readIsSignInError(state: MutableState<Boolean>): Boolean = state.value
private fun writeIsSignInError(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowMethodDropdown(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowMethodDropdown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readIsLoadingAuthMethods(state: MutableState<Boolean>): Boolean = state.value
private fun writeIsLoadingAuthMethods(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAvailableAuthMethods(state: MutableState<List<AuthMethod>>): List<AuthMethod> = state.value
private fun writeAvailableAuthMethods(state: MutableState<List<AuthMethod>>, value: List<AuthMethod>) { state.value = value }
