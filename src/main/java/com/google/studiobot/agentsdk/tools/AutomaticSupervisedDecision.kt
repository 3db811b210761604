/*
 * Reports a decision the user picked by hand as a PermissionEvaluated event from the USER_MANUAL
 * source, and passes that decision through unchanged. For an Ask decision it first writes an
 * explanation onto the request, so that text is already set when the event is dispatched.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated
import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated.DecisionOutcome
import com.google.studiobot.agentsdk.conversations.ConversationEvent.PermissionEvaluated.DecisionSource
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionDecision

/**
 * Records a user-manual [PermissionEvaluated] event for [chosenDecision] and
 * returns [chosenDecision] unchanged.
 * When the decision is `Ask`, the request also gets
 * a supervision explanation.
 */
internal suspend fun
    InvocationContextImpl.automaticSupervisedDecision(
    permissionRequest: AbstractPermissionRequest,
    permissionMode: PermissionEvaluated.PermissionMode,
    permissionType: PermissionEvaluated.PermissionType,
    chosenDecision: PermissionDecision?,
): PermissionDecision? {
  if (chosenDecision is PermissionDecision.Ask) {
    // This changes the caller's request object. Any other decision, null included, leaves the
    // request's existing explanation as it was.
    permissionRequest.supervisionExplanation = "You asked to manually choose."
  }
  // The auditor-decision slot is null because no auditor ran. Ask, null and any unmatched decision
  // give a null outcome.
  eventDispatcher(
      PermissionEvaluated(
          trajectoryId,
          permissionMode,
          DecisionSource.USER_MANUAL,
          null,
          when (chosenDecision) {
            is PermissionDecision.Approved -> DecisionOutcome.APPROVED
            is PermissionDecision.Denied,
            PermissionDecision.LockedByAdministrator -> DecisionOutcome.DENIED
            else -> null
          },
          permissionType,
      )
  )
  return chosenDecision
}
