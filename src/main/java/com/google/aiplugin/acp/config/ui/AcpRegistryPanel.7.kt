package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.aiplugin.acp.AcpHostBundle
import com.google.aiplugin.acp.config.AcpRegistryEntry
import com.google.aiplugin.acp.config.AcpSecretResolver
import com.google.aiplugin.acp.config.AcpSecretService
import com.google.aiplugin.acp.config.getSuggestedEnvVars
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.circularProgressStyle

/**
 * Modal editor for one agent's environment variables. Vault references are shown resolved. On
 * save, onSave receives trimmed keys mapped to trimmed values, and any untouched vault reference
 * is written back as the reference rather than the plaintext. onClose is called afterwards.
 */
@Composable
private fun AcpEnvVariablesEditorDialog(
    agentId: String,
    agentName: String,
    initialEnv: Map<String, String>,
    onSave: (Map<String, String>) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    agentEntry: AcpRegistryEntry? = null,
    secretService: AcpSecretService = AcpSecretService.getInstance(),
) {
    // Loaded rows take ids 0 until initialEnv.size, so added rows start after them and never reuse
    // an id that row.id keys the list with. For example, 3 loaded entries get ids 0, 1 and 2, and
    // the first added row gets 3. Keyed on agentId, so the counter resets with the rows.
    val nextId = remember(agentId) { mutableLongStateOf(initialEnv.size.toLong()) }
    // Keyed on agentId so a different agent starts with an empty list until the effect below
    // refills it.
    val envEntries = remember(agentId) { mutableStateListOf<EnvRowState>() }
    val isLoading = remember(agentId) { mutableStateOf(true) }

    LaunchedEffect(agentId) {
        isLoading.value = true
        withContext(Dispatchers.IO) {
            // Vault references are shown with their resolved value
            val newRows =
                initialEnv.entries.mapIndexed { index, (key, rawValue) ->
                    val resolvedValue =
                        if (AcpSecretResolver.isVaultRef(rawValue)) {
                            // An unresolvable reference shows as an empty value rather than the
                            // raw reference string.
                            secretService.resolve(agentId, rawValue) ?: ""
                        } else {
                            rawValue
                        }
                    // The raw and resolved values are kept per row so that saving can tell whether
                    // a vault-backed value was edited.
                    EnvRowState(
                        id = index.toLong(),
                        initialKey = key,
                        initialRawValue = rawValue,
                        initialResolvedValue = resolvedValue,
                    )
                }
            // The snapshot list is swapped on the main thread in one step: clear, then add, then
            // drop the loading flag, so the list is never shown half filled.
            withContext(Dispatchers.Main) {
                envEntries.clear()
                envEntries.addAll(newRows)
                isLoading.value = false
            }
        }
    }

    val focusTarget =
        remember {
            mutableStateOf<FocusRequester?>(null)
        }
    val dialogFocusRequester = remember { FocusRequester() }
    // Focus starts on the dialog box, which sits inside the scrim, so Escape reaches the scrim's
    // onPreviewKeyEvent without the user clicking first.
    LaunchedEffect(Unit) {
        dialogFocusRequester.requestFocus()
    }

    // One-shot focus request. yield() lets the new row compose and attach its FocusRequester
    // first. runCatching absorbs the failure if the requester is still unattached or the row was
    // removed. Resetting to null lets the same requester be targeted again later.
    LaunchedEffect(focusTarget.value) {
        val target = focusTarget.value

        if (target != null) {
            yield()
            runCatching { target.requestFocus() }
            focusTarget.value = null
        }
    }

    // Hides suggestions already used as keys, compared trimmed and ignoring case. Because this
    // derives from the rows' keys, a suggestion disappears as soon as its row is added or typed.
    val suggestedKeys =
        remember(agentId, agentEntry) {
            derivedStateOf {
                val currentKeys = envEntries.map { it.key.trim() }.toSet()
                getSuggestedEnvVars(agentId, agentEntry).filter { key ->
                    currentKeys.none { it.equals(key, ignoreCase = true) }
                }
            }
        }

    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Must match the per-row checks in the list below, which draw the red border. Save is disabled
    // while any row has a blank key with a non-blank value, a key containing '=', CR, LF or an
    // inner space, or a key repeated ignoring case. A row with both key and value blank is valid
    // and is dropped on save. The duplicate count scans the whole list for every row.
    val hasAnyError by remember {
        androidx.compose.runtime.derivedStateOf {
            envEntries.any { row ->
                val trimmedKey = row.key.trim()
                val isBlankKeyWithVal = trimmedKey.isEmpty() && row.value.isNotBlank()
                val isInvalidChar = trimmedKey.isNotEmpty() &&
                            (trimmedKey.contains('=') || trimmedKey.contains('\n') || trimmedKey.contains('\r') || trimmedKey.contains(' '))
                // Both rows of a duplicate pair count, so each of them gets the error border.
                val isDuplicate = trimmedKey.isNotEmpty() && envEntries.count { it.key.trim().equals(trimmedKey, ignoreCase = true) } > 1
                isBlankKeyWithVal || isInvalidChar || isDuplicate
            }
        }
    }

    // Consumes only Escape KeyDown; every other key returns false and passes on to the fields.
    // Remembered per onClose so the handler is not rebuilt on each recomposition.
    val onEscape = androidx.compose.runtime.remember(onClose) {
        { event: androidx.compose.ui.input.key.KeyEvent ->
            if (event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
                (event.key == androidx.compose.ui.input.key.Key.Escape)
            ) {
                onClose()
                true
            } else {
                false
            }
        }
    }

    // Clicking the dimmed backdrop closes the dialog without saving.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .onPreviewKeyEvent(onEscape)
                .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable with no indication swallows clicks inside the dialog, so they do not
        // fall through to the backdrop and close it. It also holds the initial focus for Escape
        // handling.
        Box(
            modifier =
                Modifier
                    .width(520.dp)
                    .focusRequester(dialogFocusRequester)
                    .focusable()
                    .clickable(
                        interactionSource = androidx.compose.runtime.remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    )
                    .background(JewelTheme.globalColors.panelBackground)
                    .border(1.dp, JewelTheme.globalColors.borders.normal)
                    .padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = AcpHostBundle.message("acp.env.editor.title", agentName),
                        style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                    )
                    Icon(
                        key = AllIconsKeys.Actions.Close,
                        contentDescription = AcpHostBundle.message("acp.button.cancel"),
                        modifier =
                            Modifier
                                .size(16.dp)
                                .clickable(
                                    onClickLabel = AcpHostBundle.message("acp.button.cancel"),
                                    onClick = onClose,
                                ),
                    )
                }
                Spacer(Modifier.height(12.dp))

                // Add suggested variable configs
                if (suggestedKeys.value.isNotEmpty()) {
                    Text(
                        text = AcpHostBundle.message("acp.env.suggested.variables"),
                        style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                        color = JewelTheme.globalColors.text.disabled,
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each button adds a row prefilled with that key and an empty value. The
                        // row then hides its own button through suggestedKeys.
                        suggestedKeys.value.forEach { key ->
                            OutlinedButton(
                                onClick = {
                                    val id = nextId.value
                                    nextId.value = id + 1
                                    envEntries.add(
                                        EnvRowState(
                                            id = id,
                                            initialKey = key,
                                            initialRawValue = null,
                                            initialResolvedValue = "",
                                        ),
                                    )
                                    scope.launch {
                                        // Waits for the new row to be composed and measured so
                                        // that maxValue includes it. The second pass catches any
                                        // further growth after the first scroll. Focus then goes
                                        // to the last row, which is the new one unless the list
                                        // changed in between.
                                        kotlinx.coroutines.delay(100)
                                        scrollState.animateScrollTo(scrollState.maxValue)
                                        kotlinx.coroutines.delay(100)
                                        scrollState.animateScrollTo(scrollState.maxValue)
                                        kotlinx.coroutines.delay(50)
                                        focusTarget.value = envEntries.lastOrNull()?.keyFocusRequester
                                    }
                                },
                                modifier = Modifier.padding(vertical = 2.dp),
                            ) {
                                Text(key, style = TextStyle(fontSize = 11.sp))
                            }
                        }
                    }
                }

                // Scrollable entries container list
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .verticalScroll(scrollState),
                ) {
                    // While vault references resolve, the list is empty, so a spinner is shown
                    // instead of the "no variables" text.
                    if (isLoading.value) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                style = JewelTheme.circularProgressStyle,
                            )
                        }
                    } else if (envEntries.isEmpty()) {
                        Text(
                            text = AcpHostBundle.message("acp.env.no.variables"),
                            modifier = Modifier.padding(vertical = 8.dp),
                            color = JewelTheme.globalColors.text.disabled,
                            style = TextStyle(fontSize = 12.sp),
                        )
                    } else {
                        // Show entries list
                        envEntries.forEach { row ->
                            androidx.compose.runtime.key(row.id) {
                                // Same rules as hasAnyError, computed per row for the border
                                // colour. Only the key field is ever marked.
                                val trimmedKey = row.key.trim()
                                // A blank value with a blank key is not an error, so an empty new
                                // row does not block saving.
                                val isBlankKeyWithVal = trimmedKey.isEmpty() && row.value.isNotBlank()
                                val isInvalidChar = trimmedKey.isNotEmpty() &&
                                            (trimmedKey.contains('=') || trimmedKey.contains('\n') || trimmedKey.contains('\r') || trimmedKey.contains(' '))
                                val isDuplicate = trimmedKey.isNotEmpty() && envEntries.count { it.key.trim().equals(trimmedKey, ignoreCase = true) } > 1
                                val hasError = isBlankKeyWithVal || isInvalidChar || isDuplicate

                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Remembered per row so that typing does not create a new
                                    // callback on every recomposition.
                                    BasicTextField(
                                        value = row.key,
                                        onValueChange = androidx.compose.runtime.remember(row) {
                                            { newKey: String -> row.key = newKey }
                                        },
                                        modifier =
                                            Modifier.weight(0.4f)
                                                .focusRequester(row.keyFocusRequester)
                                                // Enter in the key field moves focus to the value field
                                                .onPreviewKeyEvent(
                                                    androidx.compose.runtime.remember(row) {
                                                        { event: KeyEvent ->
                                                            if (event.type == KeyEventType.KeyDown &&
                                                                (event.key == Key.Enter || event.key == Key.NumPadEnter)
                                                            ) {
                                                                // The fields are single-line, so Enter is used to
                                                                // move to the value field; it is consumed here.
                                                                row.valueFocusRequester.requestFocus()
                                                                true
                                                            } else {
                                                                false
                                                            }
                                                        }
                                                    },
                                                )
                                                .background(JewelTheme.globalColors.panelBackground)
                                                .border(1.dp, if (hasError) JewelTheme.globalColors.text.error else JewelTheme.globalColors.borders.normal)
                                                .padding(6.dp),
                                        textStyle = TextStyle(color = JewelTheme.globalColors.text.normal, fontSize = 12.sp),
                                        singleLine = true,
                                        cursorBrush = SolidColor(JewelTheme.globalColors.text.normal),
                                        decorationBox = { innerTextField ->
                                            Box(
                                                contentAlignment = Alignment.CenterStart,
                                                modifier = Modifier.padding(horizontal = 2.dp),
                                            ) {
                                                // The placeholder is drawn beneath the inner text
                                                // field and only while the field is empty.
                                                if (row.key.isEmpty()) {
                                                    Text(
                                                        text = "KEY",
                                                        color = JewelTheme.globalColors.text.disabled,
                                                        style = TextStyle(fontSize = 12.sp),
                                                    )
                                                }
                                                innerTextField()
                                            }
                                        },
                                    )

                                    Spacer(Modifier.width(8.dp))

                                    BasicTextField(
                                        value = row.value,
                                        onValueChange = androidx.compose.runtime.remember(row) {
                                            { newValue: String -> row.value = newValue }
                                        },
                                        modifier =
                                            Modifier.weight(0.5f)
                                                .focusRequester(row.valueFocusRequester)
                                                .background(JewelTheme.globalColors.panelBackground)
                                                .border(1.dp, JewelTheme.globalColors.borders.normal)
                                                .padding(6.dp),
                                        textStyle = TextStyle(color = JewelTheme.globalColors.text.normal, fontSize = 12.sp),
                                        singleLine = true,
                                        visualTransformation = if (row.isSecretVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                        cursorBrush = SolidColor(JewelTheme.globalColors.text.normal),
                                        decorationBox = { innerTextField ->
                                            Box(
                                                contentAlignment = Alignment.CenterStart,
                                                modifier = Modifier.padding(horizontal = 2.dp),
                                            ) {
                                                if (row.value.isEmpty()) {
                                                    Text(
                                                        text = "VALUE",
                                                        color = JewelTheme.globalColors.text.disabled,
                                                        style = TextStyle(fontSize = 12.sp),
                                                    )
                                                }
                                                innerTextField()
                                            }
                                        },
                                    )

                                    Spacer(Modifier.width(4.dp))

                                    // Visibility toggle clickable proxy
                                    Box(
                                        modifier =
                                            Modifier
                                                .size(24.dp)
                                                .clickable(
                                                    onClickLabel = AcpHostBundle.message("acp.env.toggle.visibility"),
                                                    onClick = {
                                                        row.explicitSecretVisible = !row.isSecretVisible
                                                    },
                                                )
                                                .padding(2.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Without a bitmap icon, a small text label serves as the
                                        // toggle instead.
                                        val icon = if (row.isSecretVisible) getVisibilityOffIcon() else getVisibilityIcon()
                                        if (icon != null) {
                                            Image(
                                                bitmap = icon,
                                                contentDescription = AcpHostBundle.message("acp.env.toggle.visibility"),
                                                modifier = Modifier.size(16.dp),
                                                colorFilter = ColorFilter.tint(JewelTheme.globalColors.text.normal),
                                            )
                                        } else {
                                            Text(
                                                text = if (row.isSecretVisible) {
                                                    AcpHostBundle.message("acp.env.visibility.hide")
                                                } else {
                                                    AcpHostBundle.message("acp.env.visibility.show")
                                                },
                                                color = JewelTheme.globalColors.text.disabled,
                                                fontSize = 9.sp,
                                            )
                                        }
                                    }

                                    Spacer(Modifier.width(4.dp))

                                    // Removing a row can clear duplicate errors on the rows that
                                    // remain, and can bring its key back into the suggestions.
                                    Icon(
                                        key = AllIconsKeys.Actions.Close,
                                        contentDescription = AcpHostBundle.message("acp.button.remove.entry"),
                                        modifier =
                                            Modifier
                                                .size(16.dp)
                                                .clickable(
                                                    onClickLabel = AcpHostBundle.message("acp.button.remove.entry"),
                                                    onClick = { envEntries.remove(row) },
                                                )
                                                .padding(2.dp),
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(
                        onClick = {
                            val id = nextId.value
                            nextId.value = id + 1
                            envEntries.add(
                                EnvRowState(
                                    id = id,
                                    initialKey = "",
                                    initialRawValue = null,
                                    initialResolvedValue = "",
                                ),
                            )

                            // Programmatically auto-scroll to bottom, and move input focus to new KEY field
                            scope.launch {
                                // Same scroll-then-focus sequence as the suggestion buttons, so
                                // that the new empty KEY field is visible and focused.
                                kotlinx.coroutines.delay(100)
                                scrollState.animateScrollTo(scrollState.maxValue)
                                kotlinx.coroutines.delay(100)
                                scrollState.animateScrollTo(scrollState.maxValue)
                                kotlinx.coroutines.delay(50)
                                focusTarget.value = envEntries.lastOrNull()?.keyFocusRequester
                            }
                        },
                    ) {
                        Text(AcpHostBundle.message("acp.button.add.variable"))
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = onClose) {
                            Text(AcpHostBundle.message("acp.button.cancel"))
                        }
                        DefaultButton(
                            onClick = {
                                val finalMap = mutableMapOf<String, String>()
                                envEntries.forEach { row ->
                                    val key = row.key.trim()
                                    // Values are trimmed on save, so leading and trailing spaces
                                    // are never stored.
                                    var valToSave = row.value.trim()
                                    // Rows with a blank key are skipped. Because Save requires no
                                    // errors, any such row also has a blank value. Keys are unique
                                    // ignoring case, so no row overwrites another in finalMap.
                                    if (key.isNotBlank()) {
                                        val initialRaw = row.initialRawValue

                                        // Preserve original ref value if untouched
                                        if (key == row.initialKey && valToSave == row.initialResolvedValue.trim() && initialRaw != null &&
                                            AcpSecretResolver.isVaultRef(initialRaw)
                                        ) {
                                            // The key is unchanged, the trimmed value still equals
                                            // the resolved secret, and the row started as a vault
                                            // reference, so the reference is saved instead of the
                                            // plaintext it resolved to. If the reference could not
                                            // be resolved, the resolved value is "", so leaving
                                            // the field empty also keeps the reference.
                                            valToSave = initialRaw
                                        }
                                        finalMap[key] = valToSave
                                    }
                                }
                                onSave(finalMap)
                                onClose()
                            },
                            enabled = !hasAnyError,
                        ) {
                            Text(AcpHostBundle.message("acp.button.save"))
                        }
                    }
                }
            }
        }
    }
}
