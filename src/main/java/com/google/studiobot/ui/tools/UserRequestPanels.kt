/*
 * Draws the panels through which the user answers an agent's request: a single-choice question, a
 * form of typed fields and a pick among sign-in methods. The question and form panels keep their
 * in-progress input in remembered Compose state keyed to the request object, so a new request
 * starts blank. Each panel reports its outcome only through its callbacks, and Cancel calls
 * onCancel without submitting anything. In each panel the enabled flag greys out every control at
 * once, Cancel included.
 */
package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.tools.AskUserRequest
import com.google.studiobot.agentsdk.tools.AuthMethodOption
import com.google.studiobot.agentsdk.tools.ElicitationFormRequest
import com.google.studiobot.agentsdk.tools.UserRequest
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip

/** An ACP agent's request to pick one of its sign-in methods. */
interface AuthMethodRequest : UserRequest<String> {
  val agentId: String
  val agentName: String
  /**
   * Each option becomes one button in AuthMethodSelectorPanel, and its id is what gets reported on
   * a click.
   */
  val options: List<AuthMethodOption>
}

/** The agent's question: one of its options is chosen and submitted. */
@Composable
fun AskUserPanel(
  userRequest: AskUserRequest,
  onSubmit: (List<String>) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onCancel: () -> Unit,
) {
  // Holds the chosen option, which is null until the user clicks one; keying it to userRequest
  // makes a new question clear the previous choice.
  var choice by remember(userRequest) { mutableStateOf<String?>(null) }
  Column(modifier.padding(12.dp).testTag("askUser"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(userRequest.question)
    // Options are compared by value, so equal option strings would all show as selected once any
    // of them is clicked.
    userRequest.options.forEach { option -> RadioButtonRow(option, choice == option, { choice = option }, enabled = enabled) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Submit stays disabled until something is chosen, and the choice is sent as a one-element
      // list; for example, picking "Yes" sends listOf("Yes").
      DefaultButton({ choice?.let { onSubmit(listOf(it)) } }, enabled = enabled && choice != null) { Text("Submit") }
      OutlinedButton(onCancel, enabled = enabled) { Text("Cancel") }
    }
  }
}

/** The agent's form: a text box per field (a check box for a boolean one); submitted once every required field is filled in. */
@Composable
fun ElicitationFormPanel(
  userRequest: ElicitationFormRequest,
  onSubmit: (Map<String, Any?>) -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // Builds one text state per field name, once per request. The getValue calls below rely on every
  // field having an entry here, boolean fields included, although their text is never shown.
  // Fields that share a name also share one state, because associate keeps the last entry.
  val texts = remember(userRequest) { userRequest.fields.associate { it.name to TextFieldState() } }
  // A check box has no entry until it is first toggled, and a missing entry counts as false both
  // when it is drawn and when it is submitted.
  val checks = remember(userRequest) { mutableStateMapOf<String, Boolean>() }
  Column(modifier.padding(12.dp).testTag("elicitation"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(userRequest.message)
    userRequest.fields.forEach { field ->
      val title = field.title + if (field.required) " *" else ""
      // Only a type of exactly "boolean" gets a check box; every other type, unknown ones
      // included, gets a free text area.
      if (field.type == "boolean") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          Checkbox(checks[field.name] == true, { checks[field.name] = it }, enabled = enabled)
          Text(title)
        }
      } else {
        Text(title)
        TextArea(texts.getValue(field.name), Modifier.fillMaxWidth().testTag("elicitation.field.${field.name}"), enabled)
      }
      field.description?.let { InfoText(it) }
    }
    // A required boolean field never blocks submission, because an unchecked box is a valid false.
    // Text made only of whitespace does not count as filled in.
    val complete = userRequest.fields.all { !it.required || it.type == "boolean" || texts.getValue(it.name).text.isNotBlank() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      DefaultButton(
        {
          onSubmit(
            userRequest.fields.associate { field ->
              val text = texts.getValue(field.name).text.toString()
              // Maps each field to a typed value. Booleans become true or false and blank text
              // becomes null. Integer and number text is parsed after trimming and falls back to
              // the raw, untrimmed text if parsing fails. For example, " 42 " becomes 42L in an
              // integer field, while "4.2" in an integer field is sent as the string "4.2".
              field.name to
                when {
                  field.type == "boolean" -> checks[field.name] == true
                  text.isBlank() -> null
                  field.type == "integer" -> text.trim().toLongOrNull() ?: text
                  field.type == "number" -> text.trim().toDoubleOrNull() ?: text
                  else -> text
                }
            }
          )
        },
        enabled = enabled && complete,
      ) {
        Text("Submit")
      }
      OutlinedButton(onCancel, enabled = enabled) { Text("Cancel") }
    }
  }
}

/** The agent's sign-in methods, a button each. */
@Composable
fun AuthMethodSelectorPanel(
  userRequest: AuthMethodRequest,
  onMethodSelected: (String) -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // This panel keeps no selection state: clicking a method's button calls onMethodSelected with
  // that option's id straight away.
  Column(modifier.padding(12.dp).testTag("authMethodSelector"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("Sign in to ${userRequest.agentName}")
    InfoText("Choose how to sign in:")
    userRequest.options.forEach { option ->
      Tooltip({ Text(option.description ?: option.name) }) {
        // The tooltip falls back to the option's name when it has no description, and each test
        // tag uses the option id.
        OutlinedButton({ onMethodSelected(option.id) }, Modifier.testTag("authMethod.${option.id}"), enabled) { Text(option.name) }
      }
    }
    OutlinedButton(onCancel, enabled = enabled) { Text("Cancel") }
  }
}
