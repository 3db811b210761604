/*
 * Draws the small status badge for one progress step and picks its look from the step's
 * StepStatus. ProgressUIStatusIndicator cross-fades between looks with AnimatedContent. The
 * running, pending and paused looks are built on the private StatusCircle frame. The completed,
 * failed, waiting and skipped looks draw a themed icon. Every look is sized from
 * ProgressUIDesignTokens.Dimensions.statusIndicatorSize, so changing that token resizes all states
 * together.
 */
package com.google.studiobot.ui.trajectory.progressui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon

/**
 * Circular frame of fixed indicator size. The 1dp padding insets the background and the 1.5dp
 * border inside that size. Clip comes last in the chain, so it bounds the content lambda, such as
 * the spinner, to the circle.
 */
@Composable
private fun StatusCircle(
    borderColor: Color,
    modifier: Modifier = Modifier,
    backgroundColor: Color = JewelTheme.globalColors.toolwindowBackground,
    content: @Composable BoxScope.() -> Unit = {},
) {
    Box(
        modifier =
            modifier
                .size(ProgressUIDesignTokens.Dimensions.statusIndicatorSize)
                .padding(1.dp)
                .background(backgroundColor, CircleShape)
                .border(1.5f.dp, borderColor, CircleShape)
                .clip(CircleShape),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * The color parameter tints only the circle-based states: the border for RUNNING and PENDING, and
 * both border and fill for PAUSED. isInHeader changes only the RUNNING look.
 */
@Composable
public fun ProgressUIStatusIndicator(
    status: ProgressUI.ProgressUIStep.StepStatus,
    color: Color,
    modifier: Modifier = Modifier,
    isInHeader: Boolean = false,
) {
    // Keyed on status alone, so a change to color or isInHeader redraws the current look without a
    // fade. Fade-in and fade-out both last 300 ms and run together.
    AnimatedContent(
        targetState = status,
        modifier = modifier,
        transitionSpec = {
            fadeIn(animationSpec = tween(300)) togetherWith
                fadeOut(animationSpec = tween(300))
        },
        label = "ProgressUIStatusIndicatorTransition",
    ) { targetState ->
        when (targetState) {
            ProgressUI.ProgressUIStep.StepStatus.RUNNING -> {
                // In the header the spinner is shown bare at full indicator size. Elsewhere it
                // sits inside the colored circle.
                if (isInHeader) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(ProgressUIDesignTokens.Dimensions.statusIndicatorSize),
                    )
                } else {
                    StatusCircle(borderColor = color) {
                        // The circle's size constraints and its clip bound the area this padded
                        // spinner can draw in.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(2.dp)
                                .size(ProgressUIDesignTokens.Dimensions.statusIndicatorSize),
                        )
                    }
                }
            }

            // Pending is an empty ring: only the colored border over the tool window background.
            ProgressUI.ProgressUIStep.StepStatus.PENDING ->
                StatusCircle(borderColor = color)

            ProgressUI.ProgressUIStep.StepStatus.PAUSED -> {
                // Bar color follows the theme: a fixed constant in dark mode, white otherwise, so
                // the bars stand out against the filled circle.
                val isDark = JewelTheme.isDark
                val barColor =
                    if (isDark) Color(0xFF5E4D33.toInt()) else Color.White

                // Passing color as backgroundColor fills the whole circle with the step color, not
                // just its border.
                StatusCircle(borderColor = color, backgroundColor = color) {
                    // Pause symbol: two vertical bars
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each bar is 2dp by 7dp with 2dp spacing, so the pause mark is 6dp wide
                        // and centered in the circle.
                        Box(
                            Modifier.size(2.dp, 7.dp)
                                .background(barColor, RoundedCornerShape(1.dp)),
                        )
                        Box(
                            Modifier.size(2.dp, 7.dp)
                                .background(barColor, RoundedCornerShape(1.dp)),
                        )
                    }
                }
            }

            // Completed, failed and waiting each show one icon at indicator size with no circle
            // frame. The null contentDescription gives these icons no accessibility text of their
            // own.
            ProgressUI.ProgressUIStep.StepStatus.COMPLETED ->
                Icon(
                    SmlIconsCompose.Success,
                    contentDescription = null,
                    modifier = Modifier.size(ProgressUIDesignTokens.Dimensions.statusIndicatorSize),
                )

            ProgressUI.ProgressUIStep.StepStatus.FAILED ->
                Icon(
                    SmlIconsCompose.Error,
                    contentDescription = null,
                    modifier = Modifier.size(ProgressUIDesignTokens.Dimensions.statusIndicatorSize),
                )

            ProgressUI.ProgressUIStep.StepStatus.WAITING_FOR_USER ->
                Icon(
                    SmlIconsCompose.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(ProgressUIDesignTokens.Dimensions.statusIndicatorSize),
                )

            // The outer Box sets no size, so it takes the icon's size. It paints a tool window
            // background circle behind the icon.
            ProgressUI.ProgressUIStep.StepStatus.SKIPPED ->
                Box(
                    modifier = Modifier
                        .background(JewelTheme.globalColors.toolwindowBackground, CircleShape)
                        .clip(CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        SmlIconsCompose.Skipped,
                        contentDescription = null,
                        modifier = Modifier.size(
                            ProgressUIDesignTokens.Dimensions.statusIndicatorSize,
                        ),
                    )
                }
        }
    }
}
