/*
 * Groups the progress UI's colors and sizes in one place. The colors are @Composable getters and
 * one @Composable function, so they can only be read during composition. Each color calls
 * rememberColor with a key, then two pairs of a palette name and a fallback color. taskStatusTint
 * maps each step status to one of five tints. Dimensions and Sidebar hold fixed dp values.
 */
package com.google.studiobot.ui.trajectory.progressui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.android.tools.adtui.compose.rememberColor
import com.google.studiobot.agentsdk.trajectory.progressui.domain.ProgressUI

object ProgressUIDesignTokens {
  object Colors {
    val timelineLine: Color
      @Composable
      get() = rememberColor(
        "ProgressUIDesignTokens.Colors.TimelineLine",
        "ColorPalette.Gray3",
        Color(0xFF393B40),
        "ColorPalette.Gray12",
        Color(0xFFEBECF0),
      )
    /**
     * Both palette names are null, so this key is given only its two fallback colors.
     */
    val link: Color
      @Composable
      get() = rememberColor(
        "ProgressUIDesignTokens.Colors.Link",
        null,
        Color(0xFF6B9BFA),
        null,
        Color(0xFF2F5EB9),
      )

    @Composable
    fun taskStatusTint(status: ProgressUI.ProgressUIStep.StepStatus): Color {
      // This when has no else branch, so adding a step status stops compilation until it is given
      // a tint here.
      return when (status) {
        ProgressUI.ProgressUIStep.StepStatus.COMPLETED -> {
          rememberColor(
            "ProgressUIDesignTokens.Colors.Completed",
            "ColorPalette.Green7",
            Color(0xFF5FAD65),
            "ColorPalette.Green4",
            Color(0xFF208A3C),
          )
        }

        // Here both fallback colors are the same blue, while every other status has two different
        // fallbacks.
        ProgressUI.ProgressUIStep.StepStatus.RUNNING -> {
          rememberColor(
            "ProgressUIDesignTokens.Colors.Running",
            "ColorPalette.Blue6",
            Color(0xFF3574F0),
            "ColorPalette.Blue4",
            Color(0xFF3574F0),
          )
        }

        ProgressUI.ProgressUIStep.StepStatus.FAILED -> {
          rememberColor(
            "ProgressUIDesignTokens.Colors.Failed",
            "ColorPalette.Red7",
            Color(0xFFDB5C5C),
            "ColorPalette.Red4",
            Color(0xFFDB3B4B),
          )
        }

        // WAITING_FOR_USER and PAUSED share the Warning key, so steps with either status look the
        // same.
        ProgressUI.ProgressUIStep.StepStatus.WAITING_FOR_USER,
        ProgressUI.ProgressUIStep.StepStatus.PAUSED,
        -> {
          rememberColor(
            "ProgressUIDesignTokens.Colors.Warning",
            "ColorPalette.Yellow7",
            Color(0xFFF2C55C),
            "ColorPalette.Yellow4",
            Color(0xFFFFAF0F),
          )
        }

        ProgressUI.ProgressUIStep.StepStatus.PENDING,
        ProgressUI.ProgressUIStep.StepStatus.SKIPPED,
        -> {
          rememberColor(
            "ProgressUIDesignTokens.Colors.PendingOrSkipped",
            "ColorPalette.Gray7",
            Color(0xFF6F737A),
            "ColorPalette.Gray8",
            Color(0xFFA8ADBD),
          )
        }
      }
    }
  }

  object Dimensions {
    val spacing = 8.dp
    val Padding = 12.dp
    val CornerRadius = 8.dp
    val progressBarHeight = 4.dp
    val statusIndicatorSize = 16.dp
  }

  /**
   * compactModeWidth, at 300 dp, lies between minimumWidth at 200 dp and maximumWidth at 431 dp.
   */
  object Sidebar {
    val minimumWidth = 200.dp
    val maximumWidth = 431.dp
    val compactModeWidth = 300.dp
  }
}
