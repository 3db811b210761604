/*
 * Picks the model for a change-review agent, trying a preferred model id first, then the model
 * recorded in the source conversation's metadata, then the Chat, Thinking and Fast slot models in
 * that order. When nothing resolves, the user gets a warning notification whose action opens the
 * model-provider settings, the candidates are logged, and null is returned. The class is a
 * project-level service, reached through getInstance.
 */
package com.google.tools.aiplugin.editor.changereview.settings

import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.datamodel.models.ModelApi
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project

/**
 * Provides the appropriate model for the change review agent.
 */
@Service(Service.Level.PROJECT)
class ChangeReviewModelSelector(private val project: Project) {

    /**
     * Returns the model to use for an agent that reviews the changes made in
     * [sourceConversationId].
     */
    suspend fun getModelWithNotification(sourceConversationId: String?): ModelApi? {
        // Passes no preferred id, so only the conversation's model and the slot fallbacks are
        // tried.
        return getModelWithNotification(null, sourceConversationId)
    }

    /**
     * Returns the best-available model to use for an agent that reviews the
     * changes made in [sourceConversationId].
     */
    suspend fun getModelWithNotification(
        preferredModelId: ModelId?,
        sourceConversationId: String?
    ): ModelApi? {
        val conversationModelId = sourceConversationId.toModelId()
        // The preferred id is listed first so it wins over the conversation's model, and distinct
        // avoids looking up the same id twice. With both ids null the list is empty and the search
        // goes straight to the slots.
        val candidateModels = listOfNotNull(preferredModelId, conversationModelId).distinct()
        val model = getModelApi(candidateModels)
        // Null here means every candidate id and all three slots failed; the caller still receives
        // null after the user has been warned.
        if (model == null) {
            NotificationGroupManager.getInstance()
                .getNotificationGroup("Change Review")
                .createNotification(
                    ChangeReviewBundle.message("change.review.notification.title"),
                    ChangeReviewBundle.message("change.review.cannot.find.model"),
                    NotificationType.WARNING
                )
                .addAction(
                    NotificationAction.createSimpleExpiring(
                        ChangeReviewBundle.message("change.review.configure.models")
                    ) {
                        // The action is created as expiring, so it is used once and then dropped
                        // from the notification.
                        ModelProviderConfigurable.openSettings(project)
                    })
                .notify(project)
            thisLogger().warn(
                "Change review agent not launched because model could not be found." +
                    "\nsourceConversationId: $sourceConversationId" +
                    "\ncandidateModels: $candidateModels"
            )
        }
        return model
    }

    /**
     * Yields null when the receiver is null, the conversation is not found, or its metadata has no
     * value.
     */
    private suspend fun String?.toModelId(): ModelId? {
        val conversation = this?.let {
            ConversationManager.getInstance(project).getConversation(it)
        } ?: return null
        return conversation.metadata?.value?.modelId
    }

    /**
     * Takes the first candidate that ModelApiProvider can find, in list order, before consulting
     * any slot.
     */
    private fun getModelApi(modelIds: List<ModelId>): ModelApi? {
        for (modelId in modelIds) {
            val model = ModelApiProvider.findModel(modelId)
            if (model != null) {
                return model
            }
        }
        // Thinking and Fast are used only when every earlier slot returns null, and only those
        // fallbacks are logged.
        for (slot in listOf(ModelSlot.Chat, ModelSlot.Thinking, ModelSlot.Fast)) {
            val model = ModelSetManager.getInstance().getModel(slot)
            if (model != null) {
                if (slot != ModelSlot.Chat) {
                    thisLogger().warn(
                        "Chat model slot returned null - using $slot for change review"
                    )
                }
                return model
            }
        }
        return null
    }

    /** The display name of the model [modelId] names, when it is available. */
    fun getModelDisplayName(modelId: ModelId?): String? = modelId?.let { ModelApiProvider.findModel(it)?.config?.displayName }

    companion object {
        /**
         * The service container keeps one instance per project, so every caller shares the same
         * selector.
         */
        fun getInstance(project: Project): ChangeReviewModelSelector {
            return project.service<ChangeReviewModelSelector>()
        }
    }
}
