/*
 * Parses Markdown with one processor per project and wraps the result as UI state for the Markdown
 * component.
 */
package com.google.studiobot.controller

import com.google.studiobot.ui.MarkdownUiState
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

/** Parses Markdown for the project's panels. */
@Service(Service.Level.PROJECT)
class MarkdownProcessorService {
  private val processor = MarkdownProcessor()

  /**
   * The lock on the processor lets only one parse run at a time on the shared instance.
   */
  fun process(markdown: String) = synchronized(processor) { processor.processMarkdownDocument(markdown) }

  companion object {
    fun getInstance(project: Project): MarkdownProcessorService = project.getService(MarkdownProcessorService::class.java)
  }
}

/** Maps Markdown text to the state that [com.google.studiobot.ui.components.markdown.StudioBotMarkdown] draws. */
class MarkdownUiStateMapper(private val service: MarkdownProcessorService) {
  fun map(markdown: String): MarkdownUiState = MarkdownUiState(service.process(markdown))
}
