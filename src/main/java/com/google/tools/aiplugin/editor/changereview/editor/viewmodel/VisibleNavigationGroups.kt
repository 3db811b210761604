/*
 * Drops code items whose chunks are all reviewed, then drops groups left with no items, unless
 * reviewed items are to be shown.
 */
package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.isThemeGenerationPhase

internal fun visibleNavigationGroups(
    groups: List<NavigationPaneModel.GroupEntry>,
    showReviewed: Boolean,
    reviewedIds: Set<String>,
    generatingIds: Set<String>,
    progress: ReviewGenerationProgress,
): List<NavigationPaneModel.GroupEntry> {
    // Showing reviewed items returns the input list unchanged.
    if (showReviewed) return groups
    return groups
        .map { group ->
            group.copy(
                codeItems = group.codeItems.filterNot { item ->
                    item.chunkIds.all { it in reviewedIds }
                },
            )
        }
        .filter { group ->
            group.codeItems.isNotEmpty() ||
                (isThemeGenerationPhase(progress) && group.id in generatingIds)
        }
}
