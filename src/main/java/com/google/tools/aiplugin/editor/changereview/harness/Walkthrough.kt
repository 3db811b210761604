/*
 * Builds a guided walkthrough review from a set of file changes, using an analysis already held by
 * the CodeReviewBuilder. One single-turn conversation asks the model to report themes through the
 * theme tool, and those themes are registered with the builder. Then one detail conversation per
 * theme runs concurrently, and each is shown only the diff chunks assigned to that theme. Tool
 * output is routed through receivers keyed by conversation id. Progress and the active
 * conversation are forwarded to the shared builder. Themes must be added to the builder before the
 * detail phase, because the two lists are paired by index.
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.agent.CreateWalkthroughPrompt
import com.google.tools.aiplugin.editor.changereview.agent.ReviewConversation
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewThemeToolHandler
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.agent.tools.CodeReviewBuilder
import com.google.tools.aiplugin.editor.changereview.agent.tools.ThemeBuilder
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Guided Walkthrough review generator.
 *
 * Uses a two-step approach: first derive themes from the diff in a single conversation turn,
 * then build a narrative for each theme in parallel.
 * The existing analysis is used as context for theme-finding and for each theme's narrative.
 */
class Walkthrough(
    override val project: Project,
    changes: List<FileChange>,
    override val model: ModelApi,
    private val codeReviewBuilder: CodeReviewBuilder,
    override val maxRetries: Int = 5,
) : ConversationExecutionContext {

    /**
     * Chunk IDs reported by the model are indexes into this coverage. The theme receiver checks
     * them against chunkCount, and the detail prompt resolves them through getChunkUsages. The
     * text form is computed once at construction and embedded in every themes prompt.
     */
    internal val diffCoverage: StructuredDiffCoverage = StructuredDiffCoverage(changes)
    internal val diff = diffCoverage.listChunks(false)

    /**
     * This is a concurrent map because the per-theme conversations run in parallel and may
     * register or unregister at the same time. Registering again with the same conversation id
     * replaces the earlier receiver.
     */
    internal val idToReceiver: ConcurrentMap<String, ChangeReviewToolReceiver> = ConcurrentHashMap()
    /**
     * Both callers pass only prompt operations, so every conversation here gets the REVIEW_CHANGES
     * and READ_FILE tool sets. The themes prompt restricts the model to the theme tool, but it
     * does not remove the other tools.
     */
    private fun getAgentConfiguration(
        promptSectionOperations: Map<PromptSectionType, PromptSectionOp>, tools: Set<ToolSetId> = setOf(ToolSetId.REVIEW_CHANGES) + ToolSetId.READ_FILE,
    ): AgentConfiguration =
        AgentConfigurations.customAgent(promptSectionOperations, tools, emptyList(), false, false)

    override fun registerReceiver(
        conversation: ReviewConversation,
        receiver: ChangeReviewToolReceiver,
    ) {
        // A put replaces any receiver already stored for this id.
        idToReceiver[conversation.id] = receiver
    }

    override fun unregisterReceiver(conversation: ReviewConversation) {
        // Removing an id that was never registered leaves the map unchanged.
        idToReceiver.remove(conversation.id)
    }

    override fun setProgress(progress: ReviewGenerationProgress) {
        codeReviewBuilder.setProgress(progress)
    }

    override fun setActiveConversation(conversation: ReviewConversation) {
        // This is a single field on the builder, so each call overwrites the previously active
        // conversation.
        codeReviewBuilder.activeConversation = conversation
    }

    /**
     * Each access to this getter builds a new turn with its own theme list. themesStep reads it
     * once in its initializer, so one list serves every execution and retry of that step.
     */
    private val themesTurn: ConversationTurn<String, List<Theme>>
        get() {
            // The data receiver appends to this list, and check and extractOutput read it. A
            // copy-on-write list lets those reads iterate without extra locking.
            val themes = CopyOnWriteArrayList<Theme>()
            // The prompt is the task, then the optional analysis block, then the full diff under a
            // Code Changes heading. generateReviewReport rejects a blank analysis, so the
            // empty-analysis branch is not reached from there.
            return ConversationTurn(
                { analysis ->
                    val analysisPrompt = if (analysis.isNotBlank()) {
                        "An analysis has been provided for this commit. Use this analysis as the source of truth for the themes:\n\n```text\n$analysis```\n\n"
                    } else {
                        ""
                    }
                    // trimIndent strips the shared leading whitespace, so the source indentation
                    // does not reach the model.
                    val task = """
                        Please enumerate all the themes/ideas in this change, in order of descending importance. Themes for pure code formatting and movements, and/or appropriate imports, should be left until the last as they are usually lowest in priority.
                        Each theme should include a single title sentence describing the one theme, and should be less than 6 words.
                        It is preferable to explain the theme's core idea prior to adding diffs.
                        Details of the theme's analysis will be prompted in a future turn, so do not include them for now.
                        You must use ONLY the tool `change_review_theme` to iteratively add the themes one by one.
                        Do NOT use any other tool.
                        Remember, the union of all chunks IDs MUST BE the same as the IDs of diff chunks in this review. As in, all chunks must be used in at least one theme.
                        Do NOT duplicate explanations across themes.
                        Do NOT call `change_review_diff` or `change_review_text`.
                    """.trimIndent()
                    "$task\n\n$analysisPrompt\n\n# Code Changes\n$diff"
                },
                ReviewGenerationProgress.GENERATING_THEMES(),
                dataReceiver = {
                    ChangeReviewThemeToolHandler.DataReceiver { title, importance, chunkIds ->
                        // Ignore chunk IDs that are out of bounds.
                        val validChunkIds = chunkIds.filter { id -> id in 0..<diffCoverage.chunkCount }
                        // Themes keep the order of the tool calls, which the prompt asks to be
                        // descending importance. For example, with chunkCount 5, the IDs [0, 4, 5,
                        // -1] are stored as [0, 4].
                        themes.add(Theme(title, importance, validChunkIds))
                    }
                },
                check = { _, _ ->
                    check(themes.isNotEmpty()) { "No themes were generated." }
                    RetryResult.Success
                },
                extractOutput = { _, _ ->
                    themes
                },
            )
        }

    /**
     * execute returns the list produced by extractOutput. The check fails with an
     * IllegalStateException when no theme was reported.
     */
    private val themesStep: ConversationStep<String, List<Theme>> = ConversationStep.singleTurn(
        agentConfiguration = { getAgentConfiguration(CreateWalkthroughPrompt.promptProvider) },
        generationConfig = { GenerationConfig.defaultForAgent() },
        turn = themesTurn,
    )

    /** A single theme of the change, with the diff chunks it covers. */
    private data class Theme(
        val title: String,
        val importance: Importance,
        val chunkIds: List<Int>
    )

    /**
     * Carries one theme's inputs into its own conversation: the shared analysis, the chunk IDs
     * taken from the themes step, and the builder that receives that theme's text and diff tool
     * calls.
     */
    private data class ThemeDetailInput(
        val analysis: String,
        val chunkIds: List<Int>,
        val themeBuilder: ThemeBuilder,
    )

    /**
     * Each theme's tool calls go to that theme's own ThemeBuilder. The prompt is made of four
     * sections, and blank ones are dropped before joining them with blank lines. Usages are paired
     * with IDs by position, so with IDs [2, 0] the chunk blocks appear as CHUNK ID 2 followed by
     * CHUNK ID 0, each with its file path. If getChunkUsages returns null, the Code Changes
     * section is left out. The check always succeeds, and the step yields Unit.
     */
    private val themeDetailStep: ConversationStep<ThemeDetailInput, Unit> = conversationStep(
        agentConfiguration = {
            getAgentConfiguration(
                CreateWalkthroughPrompt.promptProvider
            )
        },
        dataReceiver = { it.themeBuilder.dataReceiver },
        prompt = { input ->
            val analysisPrompt = if (input.analysis.isNotBlank()) {
                "An analysis has been provided for the whole commit. Use this analysis as the source of truth for your particular theme. The analysis is:\n\n```text\n${input.analysis}```"
            } else {
                ""
            }
            val diffAllocation = "The following list of chunk IDs should be used as the basis for which diff to insert in the explanations of the current theme (IMPORTANT: the ordering of chunks provided in this description is not in any specific order; you MUST reorder them in the order that will best explain this theme): [${input.chunkIds.joinToString()}]"
            val relevantChunks = diffCoverage.getChunkUsages(input.chunkIds)
            val filteredDiff = relevantChunks?.zip(input.chunkIds) { usage, id ->
                "CHUNK ID $id - File: ${usage.filePath}\n" +
                        "```diff\n${usage.chunk}\n```"
            }?.joinToString("\n\n") ?: ""
            val filteredDiffPrompt = if (filteredDiff.isNotBlank()) {
                "# Code Changes\n$filteredDiff"
            } else {
                ""
            }
            val immediateTask = """
            Please construct the analysis for the theme with the title "${input.themeBuilder.title}" and importance "${input.themeBuilder.importance.name}".
            You must use the tool `change_review_text` and `change_review_diff` to iteratively construct the analysis with text description and code diff chunks, respectively.
            Each tool may be called multiple times, and may be interleaved in any order that best expresses your analysis.
            The `change_review_text` and `change_review_diff` tools should be called at least once for each theme; each theme should be grounded in at least one code chunk, and there should also be at least one plain language explanation associated with it.
            Themes are generated in parallel, therefore you do not know what other themes are being generated by other agents. Therefore, explain ONLY your current theme, and ONLY mark off diffs (with `change_review_diff`) that are related to the current theme.
            `change_review_text` and `change_review_diff` tools calls are ordered. The ordering of calls to these two tools form the user-facing narrative of explaining the current theme.
            IMPORTANT: It is imperative that the ordering must be in the order that best explains the theme, and not strict ordering such as by alphanumeric or by ascending line numbers (unless they coincidentally match, of course).
            Trivial changes or changes of little importance to the user's understanding of a section should be grouped and moved to the bottom of their themes.
            You are highly incentivized to interleave explanations and code as if you're presenting a guided walkthrough: explain the concepts in plain text while "pointing to" code as evidence.
            Do NOT recite the code. By calling `change_review_diff`, the data structure includes the indicated chunk in the final output. Do NOT waste tokens by reciting the code again.
            Remember, all chunks MUST be marked by the union of all chunks in all themes, so make sure chunks that belong to this theme are added here, as there is no revisiting of this theme.
            """.trimIndent()
            listOf(
                immediateTask,
                analysisPrompt,
                diffAllocation,
                filteredDiffPrompt,
            ).filter { it.isNotBlank() }.joinToString("\n\n")
        },
        check = { _, _ -> RetryResult.Success },
        extractOutput = { _, _ -> },
    ) { _, _ -> }

    /**
     * Builds the complete review report.
     *
     * If the analysis is blank, fails. Otherwise, the walkthrough step is run.
     *
     * Theme-finding: single turn via [themesStep].
     * Theme-explanation: one conversation per theme, run in parallel via [coroutineScope].
     */
    suspend fun generateReviewReport() {
        // error throws an IllegalStateException before any conversation starts or any progress is
        // set.
        val analysis = codeReviewBuilder.analysis.takeIf { it.isNotBlank() }
            ?: error("Guided walkthrough requires an analysis to be generated first.")

        codeReviewBuilder.setProgress(ReviewGenerationProgress.GENERATING_THEMES())
        // This call suspends until the single themes turn finishes and the themes are extracted.
        val themes = themesStep.execute(this, analysis)
        // The loop below pairs codeReviewBuilder.themeBuilders with themes[index]. It therefore
        // relies on themeBuilders following the order of the addTheme calls made here.
        themes.forEach { codeReviewBuilder.addTheme(it.title, it.importance) }

        codeReviewBuilder.setProgress(ReviewGenerationProgress.GENERATING_THEME())

        // coroutineScope returns only after every launched theme conversation completes. If one of
        // them throws, its siblings are cancelled and the exception propagates out of
        // generateReviewReport.
        coroutineScope {
            codeReviewBuilder.themeBuilders.mapIndexed { index, themeBuilder ->
                launch {
                    themeDetailStep.execute(
                        this@Walkthrough,
                        ThemeDetailInput(
                            analysis,
                            themes[index].chunkIds,
                            themeBuilder,
                        ),
                    )
                }
            }.joinAll()
        }

        // Progress reaches COMPLETE only when the themes step and all theme detail steps finish
        // without throwing.
        codeReviewBuilder.setProgress(ReviewGenerationProgress.COMPLETE)
    }
}
