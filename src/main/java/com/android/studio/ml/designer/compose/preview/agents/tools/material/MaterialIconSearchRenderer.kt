/*
 * Renders the picker for a material symbol search that a sub-agent runs while it waits for the
 * user to choose a symbol. The presenter watches the tool call's step flow and scans the
 * sub-agent's trajectory for a search payload in the WaitingForChoice state. It hands that payload
 * and one shared MaterialIconSearchController to SymbolChoiceGrid. The grid lays the options out
 * three per row, behind a show more / show less toggle. Each OptionCard asks the controller for
 * its image, shows a spinner, the image or an error text, and on click reports the choice through
 * the payload's onChoiceSelected callback.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.ToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Renders a running material_symbol_search call: the picker while its sub-agent's search waits for the user's choice. */
class MaterialSymbolSearchToolPayloadRenderer : ToolPayloadRenderer<LiveSubAgentPayload<*>, ToolPayloadPresenter> {
  /**
   * Accepts only live sub-agent payloads whose args are MaterialSymbolsSearchArgs, so other
   * sub-agent calls fall through to other renderers.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean =
    payload is LiveSubAgentPayload<*> && payload.args is MaterialSymbolsSearchArgs

  /**
   * Only stepFlow is read; the payload snapshot and the request and permission flows go unused, so
   * the UI follows the step as it updates.
   */
  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: LiveSubAgentPayload<*>,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter =
    object : ToolPayloadPresenter {
      // Created once per presenter and shared by every card, so image results and load failures,
      // keyed by option name, last across recompositions.
      private val controller = MaterialIconSearchController()

      @Composable
      override fun Content(modifier: Modifier) {
        val step by stepFlow.collectAsState()
        // Takes the first tool-call step in the sub-agent trajectory whose payload is a
        // MaterialIconSearchPayload still in WaitingForChoice; a finished search no longer
        // matches, so the grid goes away.
        val search =
          (step.payload as? LiveSubAgentPayload<*>)?.trajectory?.steps?.firstNotNullOfOrNull {
            ((it as? ToolCallStep)?.payload as? MaterialIconSearchPayload<*>)?.takeIf { p ->
              p.status is MaterialIconSearchStatus.WaitingForChoice
            }
          }
        // Recast to get the WaitingForChoice type the grid needs, because the status cannot be
        // smart-cast through the payload property.
        val waiting = search?.status as? MaterialIconSearchStatus.WaitingForChoice
        // Without a pending choice the step's response message is shown, and if that message is
        // null nothing is drawn.
        if (search != null && waiting != null) Column(modifier) { SymbolChoiceGrid(waiting, search, controller) }
        else step.response.message?.let { InfoText(it, modifier) }
      }
    }
}

@Composable
internal fun SymbolChoiceGrid(
  state: MaterialIconSearchStatus.WaitingForChoice,
  payload: MaterialIconSearchPayload<*>,
  controller: MaterialIconSearchController,
) {
  // Not keyed on options, so the expanded state carries over when a new options list arrives in
  // the same composition.
  var isExpanded by remember { mutableStateOf(false) }
  val options = state.options

  // Split the options into rows of three once per options list
  val firstRow = remember(options) { options.take(3) }
  // With 8 options the first row holds options 1 to 3 and the remaining rows are [4,5,6] and
  // [7,8]; with 3 or fewer there are no remaining rows and no toggle.
  val remainingRows =
    remember(options) { if (options.size > 3) options.drop(3).chunked(3) else emptyList() }

  Column(Modifier.fillMaxWidth()) {
    // First Row (Always visible)
    SymbolOptionRow(firstRow, payload, controller)

    if (remainingRows.isNotEmpty()) {
      // Collapsed, only the first row and a "show more" toggle are drawn.
      if (!isExpanded) {
        Spacer(Modifier.height(12.dp))
        ExpandToggleButton(
          text = SmlBundle.message("sml.studiobot.timeline.agent.tool.findMaterialSymbol.showMore"),
          iconKey = AllIconsKeys.General.ChevronDown,
          onClick = { isExpanded = true },
        )
      } else {
        // Expanded, each extra row is drawn with a 12 dp gap, then a "show less" toggle that
        // collapses the grid again.
        remainingRows.forEach { rowOptions ->
          Spacer(Modifier.height(12.dp))
          SymbolOptionRow(rowOptions, payload, controller)
        }

        Spacer(Modifier.height(12.dp))
        ExpandToggleButton(
          text = SmlBundle.message("sml.studiobot.timeline.agent.tool.findMaterialSymbol.showLess"),
          iconKey = AllIconsKeys.General.ChevronUp,
          onClick = { isExpanded = false },
        )
      }
    }
  }
}

@Composable
private fun SymbolOptionRow(
  options: List<ChoiceOption>,
  payload: MaterialIconSearchPayload<*>,
  controller: MaterialIconSearchController,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Each card gets weight 1, so the row's width is shared equally among the cards and spacers.
    options.forEach { option ->
      OptionCard(
        option = option,
        payload = payload,
        controller = controller,
        modifier = Modifier.weight(1f),
      )
    }
    // Fill the empty slots so the cards keep the same width in a short row
    if (options.size < 3) {
      // A row of 2 options adds 1 weighted spacer, so each card still takes a third of the width,
      // matching the full rows above it.
      repeat(3 - options.size) { Spacer(Modifier.weight(1f)) }
    }
  }
}

@Composable
private fun ExpandToggleButton(text: String, iconKey: IconKey, onClick: () -> Unit) {
  // The whole full-width row is the click target, and the hand cursor also covers the text and
  // icon inside it.
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .pointerHoverIcon(PointerIcon.Hand, overrideDescendants = true)
        .clickable(onClick = onClick)
        .padding(vertical = 8.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = text,
      style = JewelTheme.defaultTextStyle.copy(color = JewelTheme.globalColors.text.info),
    )
    Spacer(Modifier.width(4.dp))
    Icon(key = iconKey, contentDescription = null, tint = JewelTheme.globalColors.text.info)
  }
}

@Composable
private fun OptionCard(
  option: ChoiceOption,
  payload: MaterialIconSearchPayload<*>,
  controller: MaterialIconSearchController,
  modifier: Modifier = Modifier,
) {
  val varString = payload.varString

  // Start fetching the option image when the card enters the composition
  LaunchedEffect(option.name, varString) {
    controller.fetchOptionImageIfNeeded(nameString = option.name, varString = varString)
  }

  // The same interaction source feeds both hoverable and clickable, so the hover state read below
  // follows the pointer over the clickable card.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()

  val backgroundColor =
    if (isHovered) {
      val baseColor =
        if (JewelTheme.isDark) JewelTheme.globalColors.text.normal
        else JewelTheme.globalColors.borders.normal
      // Dark themes get a lighter overlay of the text color and light themes a stronger one of the
      // border color, so the hover tint shows in both.
      val alphaVal = if (JewelTheme.isDark) 0.12f else 0.25f
      baseColor.copy(alpha = alphaVal)
    } else Color.Transparent

  val borderColor = JewelTheme.globalColors.borders.normal

  // Logic to handle user tapping the option symbol
  val onClickHandler: () -> Unit =
    remember(payload, option) {
      {
        // Rebuilt only when payload or option changes. It sends the option name together with the
        // payload's own settings and color strings. When onChoiceSelected is null, a click does
        // nothing.
        payload.onChoiceSelected?.invoke(
          MaterialSymbolSelection(
            name = option.name,
            settings = payload.varString,
            color = payload.colorString,
          )
        )
      }
    }

  // Card styling, hover and click handling on top of the caller's modifier
  val baseStyleModifier =
    modifier
      .background(backgroundColor, RoundedCornerShape(12.dp))
      .border(1.dp, borderColor, RoundedCornerShape(12.dp))
      .clip(RoundedCornerShape(12.dp))
      .hoverable(interactionSource = interactionSource)
      .pointerHoverIcon(PointerIcon.Hand)
      .clickable(
        interactionSource = interactionSource,
        indication = LocalIndication.current,
        onClick = onClickHandler,
      )

  // The padding comes after the clip and clickable, so it sits inside the card and the whole
  // padded area reacts to clicks.
  Column(
    baseStyleModifier
      .padding(horizontal = 8.dp, vertical = 16.dp)
      .fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {

    // The controller stores a pair for each name, and only its first element is used as the image.
    // A name with no entry counts as still loading.
    val image = controller.optionImages[option.name]?.first
    val loadFailed = controller.optionLoadFailures[option.name] ?: false

    // A recorded failure wins over any image, so a failed option shows the error text instead of a
    // spinner.
    if (loadFailed) {
      Text(
        SmlBundle.message("sml.studiobot.timeline.agent.tool.findMaterialSymbol.error"),
        modifier = Modifier.size(24.dp),
        color = JewelTheme.globalColors.text.error,
      )
    } else if (image != null) {
      // The painter is rebuilt only when the image object changes.
      val painter = remember(image) { image.toPainter() }
      // A color string that is missing or can't be parsed falls back to the theme's normal text
      // color.
      val tintToUse = payload.colorString.toComposeColor() ?: JewelTheme.globalColors.text.normal

      Image(
        painter = painter,
        contentDescription = option.name,
        modifier = Modifier.size(24.dp),
        colorFilter = ColorFilter.tint(tintToUse),
      )
    } else {
      // Loading indicator while the image is being fetched
      CircularProgressIndicator(Modifier.size(24.dp))
    }

    Spacer(Modifier.height(4.dp))

    Text(text = option.name, style = JewelTheme.defaultTextStyle)
  }
}

/**
 * Accepts 6 or 8 hex digits after trimming, with an optional "#" and then "0x" removed. Any other
 * length, or a non-hex digit that makes parsing throw, gives null.
 */
internal fun String?.toComposeColor(): Color? {
  if (isNullOrBlank()) return null
  val clean = this.trim().removePrefix("#").removePrefix("0x")

  return try {
    when (clean.length) {
      6 -> {
        // RGB -> Prepend Full Opacity (FF) and parse as Long
        val argb = ("FF" + clean).toLong(16).toInt()
        Color(argb)
      }
      // An 8-digit value such as "80FF0000" already carries its alpha byte, here 0x80 or about
      // half opacity, and is narrowed the same way.
      8 -> {
        // ARGB -> Parse directly
        Color(clean.toLong(16).toInt())
      }
      else -> null
    }
  } catch (e: Exception) {
    null
  }
}
