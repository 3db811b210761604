package com.google.aiplugin.acp.config.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.google.aiplugin.acp.config.isSecretEnvVar

/** One row of the env editor: its key and value as edited, and what it was loaded with. */
class EnvRowState(val id: Long, val initialKey: String, val initialRawValue: String?, val initialResolvedValue: String) {
    var key by mutableStateOf(initialKey)
    var value by mutableStateOf(initialResolvedValue)
    val keyFocusRequester = FocusRequester()
    val valueFocusRequester = FocusRequester()
    /** Set by the eye toggle; until then a secret key's value is hidden. */
    var explicitSecretVisible by mutableStateOf<Boolean?>(null)
    val isSecretVisible: Boolean get() = explicitSecretVisible ?: !key.isSecretEnvVar()
}

/** One row of the args editor. */
class ArgRowState(val id: Long, value: String) {
    var value by mutableStateOf(value)
    val focusRequester = FocusRequester()
}
