/*
 * Renders a progress summary as a vertically scrolling timeline: each phase gets an optional
 * header and a spaced column of step rows, and one connecting line is drawn behind the whole list.
 * Control runs from ProgressUITimeline through StepRow to StepItemRow, which assembles the status
 * indicator, StepTitle, StepStatus with StepDuration, and, outside compact mode,
 * ProgressUIExpandableText. The current-time closure is passed down unchanged and only called
 * inside StepDuration. Pixel geometry for the line is computed once per density, while the
 * step-level composables take all their data from the step they receive.
 */
package com.google.studiobot.ui.trajectory.progressui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.progressui.ProgressUIState
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIDesignTokens
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIDisplayMode
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIStatusIndicator
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUIText
import com.google.studiobot.ui.trajectory.progressui.components.ProgressUITextStyle
import com.google.studiobot.ui.trajectory.progressui.components.formatDuration
import com.google.studiobot.ui.trajectory.progressui.components.label
import org.jetbrains.jewel.foundation.theme.JewelTheme
import kotlin.time.Duration.Companion.milliseconds

/**
 * Renders the execution trajectory as a timeline of phases and steps.
 *
 * @param uiState The current [ProgressUIState.Summary] containing all timeline data.
 * @param currentTimeProvider Closure returning the current system time (ms) for duration calculation.
 * @param displayMode Controls whether step descriptions are shown.
 * @param modifier Layout modifiers for the container.
 */
@Composable
fun ProgressUITimeline(
    uiState: ProgressUIState.Summary,
    currentTimeProvider: () -> Long,
    displayMode: ProgressUIDisplayMode,
    modifier: Modifier = Modifier,
) {
    // Read outside drawBehind so the draw lambda captures a plain value instead of looking up the
    // token on every draw pass.
    val lineColor = ProgressUIDesignTokens.Colors.timelineLine
    val density = LocalDensity.current

    // Convert token sizes to pixels once per density
    val lineCenterX = remember(density) { with(density) { ProgressUITimelineTokens.Step.centerX.toPx() } }
    // Each size is keyed on density, so it is converted again only when density changes, for
    // example when the window moves to a screen with a different scale.
    val verticalLineStartY = remember(density) { with(density) { ProgressUITimelineTokens.Line.startOffset.toPx() } }
    val lineThicknessPx = remember(density) { with(density) { ProgressUITimelineTokens.Line.thickness.toPx() } }
    val circleRadiusPx = remember(density) { with(density) { ProgressUITimelineTokens.Line.circleRadius.toPx() } }
    val verticalLineEndOffsetPx = remember(density) { with(density) { ProgressUITimelineTokens.Line.bottomOffset.toPx() } }

    Column(
        modifier = modifier
            .padding(horizontal = 18.dp, vertical = 12.dp)
            .verticalScroll(rememberScrollState()) // Maintain scrolling capability
            .animateContentSize(), // Animate height changes for smooth expansion
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // The line ends a fixed offset above the Box's measured bottom, so it follows
                    // the content height. For example, a height of 100px with a 20px bottom offset
                    // gives endY 80.
                    val endY = size.height - verticalLineEndOffsetPx

                    // Only draw if we have a valid height
                    if (endY > verticalLineStartY) {
                        // Vertical Spine
                        drawLine(
                            color = lineColor,
                            start = Offset(lineCenterX, verticalLineStartY),
                            end = Offset(lineCenterX, endY),
                            strokeWidth = lineThicknessPx,
                        )

                        // Top Cap
                        drawCircle(
                            color = lineColor,
                            radius = circleRadiusPx,
                            center = Offset(lineCenterX, verticalLineStartY),
                        )

                        // Bottom Cap
                        drawCircle(
                            color = lineColor,
                            radius = circleRadiusPx,
                            center = Offset(lineCenterX, endY),
                        )
                    }
                },
        ) {
            // The line is drawn behind this inner column, so it spans every phase and step rather
            // than one line per phase.
            Column(
                modifier = Modifier,
            ) {
                // Phases render in list order. A phase with an empty name gets no header, but its
                // steps and trailing spacer are still laid out.
                uiState.phases.forEach { phase ->
                    if (phase.name.isNotEmpty()) {
                        PhaseHeader(phase.name)
                    }
                    // The token spacing applies only between steps of the same phase. The gap
                    // between phases comes from the Spacer below and from the header padding.
                    Column(verticalArrangement = Arrangement.spacedBy(ProgressUITimelineTokens.Step.spacing)) {
                        phase.steps.forEach { step ->
                            StepRow(step, currentTimeProvider, displayMode)
                        }
                    }
                    // Added after every phase, including the last, so the final phase also ends
                    // with this gap before the line's bottom offset is subtracted.
                    Spacer(Modifier.height(ProgressUIDesignTokens.Dimensions.spacing))
                }
            }
        }
    }
}

@Composable
private fun PhaseHeader(title: String) {
    ProgressUIText(
        text = title,
        style = ProgressUITextStyle.PhaseHeader,
        modifier = Modifier.padding(
            start = 36.dp,
            top = 24.dp,
            end = 24.dp,
            bottom = 8.dp,
        ),
    )
}

@Composable
private fun StepRow(
    step: ProgressUI.ProgressUIStep,
    currentTimeProvider: () -> Long,
    displayMode: ProgressUIDisplayMode,
) {
    // Keying on step.id ties remembered state, such as the animated tint and the expand flags in
    // the description, to the step's identity rather than to its position in the list. Inserting
    // or reordering steps therefore does not move that state onto a different step.
    key(step.id) {
        StepItemRow(step, currentTimeProvider, displayMode)
    }
}

/**
 * Renders a single row in the trajectory timeline, showing the status icon,
 * title, status label with duration, and an optional description.
 *
 * Handles animation of status color changes.
 */
@Composable
fun StepItemRow(
    step: ProgressUI.ProgressUIStep,
    currentTimeProvider: () -> Long,
    displayMode: ProgressUIDisplayMode? = ProgressUIDisplayMode.EXTENDED,
) {
    // Captured once so the tint, the indicator and the child composables all use the same status
    // value in this composition.
    val status = step.status

    // Smooth color transition for status changes
    val animatedTint by animateColorAsState(
        targetValue = ProgressUIDesignTokens.Colors.taskStatusTint(status),
        animationSpec = tween(durationMillis = 500),
    )

    // Top alignment keeps the indicator box level with the title. StepTitle gives the title a
    // minimum height equal to the icon box so the two line up.
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top, // Align icon with top of text
    ) {
        // Status Indicator (Icon/Dot) - Fixed centered container
        Box(
            modifier = Modifier.size(ProgressUITimelineTokens.Step.iconContainerSize),
            contentAlignment = Alignment.Center,
        ) {
            // Receives the animated color, so the indicator fades over 500 ms when the status
            // changes instead of jumping to the new color.
            ProgressUIStatusIndicator(status = status, color = animatedTint)
        }

        // Text Content: Title -> Status -> Description
        Column {
            // Title
            StepTitle(step.name, status)

            // Status Label + Duration
            StepStatus(step, currentTimeProvider)

            // Copied into a local val so the null-and-blank check below smart-casts it to a
            // non-null String for the call.
            val stepMessage = step.message
            // Optional detailed description, hidden in compact mode
            if (displayMode != ProgressUIDisplayMode.COMPACT && !stepMessage.isNullOrBlank()) {
                ProgressUIExpandableText(
                    text = stepMessage,
                    style = ProgressUITextStyle.StepDescription,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

@Composable
private fun StepTitle(
    title: String,
    status: ProgressUI.ProgressUIStep.StepStatus,
) {
    // The minimum height matches the icon container, and CenterStart vertically centres a one-line
    // title against the indicator.
    Box(
        modifier = Modifier.heightIn(min = ProgressUITimelineTokens.Step.iconContainerSize),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Pending steps are greyed out. Passing null leaves the color to ProgressUIText's own
        // default.
        ProgressUIText(
            text = title,
            style = ProgressUITextStyle.StepTitle,
            color = if (status == ProgressUI.ProgressUIStep.StepStatus.PENDING) JewelTheme.globalColors.text.disabled else null,
        )
    }
}
@Composable
private fun StepStatus(step: ProgressUI.ProgressUIStep, currentTimeProvider: () -> Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Uses the same pending rule as the title, so the title and status label of a pending step
        // are dimmed together.
        ProgressUIText(
            text = step.status.label,
            style = ProgressUITextStyle.StepStatus,
            color = if (step.status == ProgressUI.ProgressUIStep.StepStatus.PENDING) {
                JewelTheme.globalColors.text.disabled
            } else {
                null
            },
        )

        // Placed in the same row, so when a duration is shown it appears right after the status
        // label.
        StepDuration(step, currentTimeProvider)
    }
}

@Composable
private fun StepDuration(step: ProgressUI.ProgressUIStep, currentTimeProvider: () -> Long) {
    // Pending and skipped steps have no duration
    if (step.status != ProgressUI.ProgressUIStep.StepStatus.PENDING &&
        step.status != ProgressUI.ProgressUIStep.StepStatus.SKIPPED
    ) {
        // The closure is called during composition, so the value reflects the time of the most
        // recent recomposition of this composable.
        val millis = step.stepDuration.getActiveDurationInMillis(currentTimeProvider())
        // Only show durations of at least one second
        if (millis >= 1000) {
            // The check above keeps short times out: 999 ms shows nothing, while 1500 ms reaches
            // this line and is formatted and wrapped in parentheses.
            val duration = millis.milliseconds
            val durationText = formatDuration(duration)

            ProgressUIText(
                text = "($durationText)",
                style = ProgressUITextStyle.StepStatus,
                color = JewelTheme.globalColors.text.info,
                modifier = Modifier.padding(start = ProgressUIDesignTokens.Dimensions.spacing / 2),
                useMonospace = true,
            )
        }
    }
}

/**
 * Displays text with automatic truncation and an expand/collapse affordance when overflow is detected.
 *
 * The component collapses to a maximum of two lines and reports overflow or additional
 * content after layout via [onTextLayout].
 */
@Composable
private fun ProgressUIExpandableText(
    text: String,
    style: ProgressUITextStyle,
    modifier: Modifier = Modifier,
) {
    // Both flags are keyed on the text, so a new message starts collapsed and has its
    // expandability measured again.
    var isExpanded by remember(text) { mutableStateOf(false) }
    var isExpandable by remember(text) { mutableStateOf(false) }

    Column(modifier = modifier) {
        // While collapsed, maxLines 2 caps lineCount at 2, so overflow is detected through
        // hasVisualOverflow. Once expanded, overflow is false but lineCount exceeds 2, which keeps
        // isExpandable true so the "show less" link stays visible.
        ProgressUIText(
            text = text,
            style = style,
            maxLines = if (isExpanded) Int.MAX_VALUE else 2,
            onTextLayout = { textLayoutResult ->
                // Expandable when the text overflows or spans more than two lines.
                isExpandable = textLayoutResult.hasVisualOverflow || textLayoutResult.lineCount > 2
            },
        )

        // The flag is set from the layout callback, so the link appears on the recomposition after
        // the first layout, not in the first frame.
        if (isExpandable) {
            val linkLabel = if (isExpanded) {
                V2Bundle.message("sml.studiobot.v2.progressui.sidebar.show.less")
            } else {
                V2Bundle.message("sml.studiobot.v2.progressui.sidebar.read.more")
            }

            // Toggling isExpanded changes maxLines above, which triggers a new layout and
            // re-evaluates isExpandable. The outer animateContentSize smooths the resulting change
            // in height.
            org.jetbrains.jewel.ui.component.Link(
                text = linkLabel,
                onClick = { isExpanded = !isExpanded },
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
