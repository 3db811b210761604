/*
 * Turns an LLM auditor's permission decision into a PermissionEvaluated event and hands the same
 * decision back, so a caller can wrap its auditor step in this call. The event goes through the
 * context's eventDispatcher, tagged with its trajectoryId.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated
import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated.AuditorDecision
import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated.DecisionOutcome
import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated.DecisionSource
import com.google.studiobot.agentsdk.permissions.PermissionDecision

/**
 * Records an LLM-auditor [PermissionEvaluated] event for [evaluatedDecision]
 * and returns it.
 *
 * Has no effect on the return value;
 * only emits the dispatched event.
 */
internal suspend fun
    InvocationContextImpl.automaticAuditorDecision(
    permissionMode: PermissionEvaluated.PermissionMode,
    permissionType: PermissionEvaluated.PermissionType,
    evaluatedDecision: PermissionDecision?,
): PermissionDecision? {
  // Only Approved counts as SAFE. Denied, LockedByAdministrator, any other decision and null all
  // report REVIEW. The outcome is set only for settled decisions. For example, Denied gives REVIEW
  // with DENIED, while null gives REVIEW with a null outcome.
  eventDispatcher(
      PermissionEvaluated(
          trajectoryId,
          permissionMode,
          DecisionSource.LLM_AUDITOR,
          when (evaluatedDecision) {
            is PermissionDecision.Approved -> AuditorDecision.SAFE
            else -> AuditorDecision.REVIEW
          },
          when (evaluatedDecision) {
            is PermissionDecision.Approved -> DecisionOutcome.APPROVED
            is PermissionDecision.Denied,
            PermissionDecision.LockedByAdministrator -> DecisionOutcome.DENIED
            else -> null
          },
          permissionType,
      )
  )
  return evaluatedDecision
}
