/*
 * Chooses one of an ACP request's permission options by passing the request through a fixed series
 * of checks and returning as soon as one stage settles it. The order is: no options, then
 * FULL_YOLO mode, then the AI-exclusion check for file requests, then the PermissionChecker's
 * rules and recorded decisions. In AGENT_SUPERVISION mode it next tries auto-approval, the
 * supervisor session cache and the LLM supervisor, and only then the prompt handler. Absent
 * dependencies are resolved from application defaults, and most lookups turn an exception into a
 * fallback value instead of aborting.
 */
package com.google.studiobot.agentsdk.acp

import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.conversations.AcpPermissionOption
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.AgentSupervisorService
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.permissions.SupervisorModelService
import com.google.studiobot.agentsdk.permissions.isAutoApproved
import com.google.studiobot.agentsdk.permissions.isPreviouslyApproved
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

/**
 * Centralized utility to evaluate ACP permission requests against the
 * IDE's policy engine, supervisor models, and interactive prompt handlers.
 */
object AcpPermissionEvaluator {
  private val log = Logger.getInstance(AcpPermissionEvaluator::class.java)

  /**
   * Returns the option picked by the first stage that reaches a verdict. It returns null when
   * there are no options, or when no prompt handler is given outside unit-test mode.
   */
  suspend fun evaluate(
    request: AcpPermissionRequest,
    project: Project,
    dialect: AcpDialect,
    permissionChecker: PermissionChecker? = null,
    permissionMode: PermissionMode? = null,
    supervisorService: AgentSupervisorService? = null,
    supervisorModelService: SupervisorModelService? = null,
    model: ModelApi? = null,
    userGoal: String? = null,
    userPromptHandler:
      (suspend (AbstractPermissionRequest, List<AcpPermissionOption>) -> AcpPermissionOption?)? =
      null,
  ): AcpPermissionOption? {
    val permissions = request.options
    // Nothing is resolved or mapped when the request offers no options, so callers get null
    // without any side effects.
    if (permissions.isEmpty()) return null

    val effectiveChecker =
      permissionChecker
        ?: try {
          PermissionChecker(project)
        } catch (e: Throwable) {
          // If building a checker from the project throws, a checker with default
          // PermissionSettings is used so that rule evaluation can still run.
          PermissionChecker(project, PermissionSettings())
        }

    val effectiveMode =
      permissionMode
        ?: try {
          PermissionModeSettings.getInstance().modeFlow.value
        } catch (e: Throwable) {
          // A failed settings lookup selects AGENT_SUPERVISION, which means the supervisor stages
          // below will run.
          PermissionMode.AGENT_SUPERVISION
        }

    // FULL_YOLO returns before mapping, so the exclusion check and checker rules are skipped
    // entirely.
    if (effectiveMode == PermissionMode.FULL_YOLO) {
      log.info("ACP Permission auto-approved via FULL_YOLO mode")
      return permissions.findAllow()
    }

    // The request is mapped once, and every later stage and the prompt handler receive this same
    // mapped object.
    val mappedRequest = AcpPermissionMapper.mapToPermissionRequest(request, project, dialect, effectiveChecker)

    if (mappedRequest is FilePermissionRequest) {
      val exclusionStatus =
        try {
          mappedRequest.getAiExclusionStatus()
        } catch (e: Throwable) {
          // A failing exclusion lookup yields null, which is not EXCLUDED_BY_AIEXCLUDE, so the
          // request is not blocked here and evaluation continues.
          null
        }
      if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
        log.warn("ACP Permission blocked by .aiexclude for tool: ${request.toolName}")
        return permissions.findReject()
      }
    }

    val context = PermissionChecker.Context(project, effectiveChecker)

    val preCheckDecision =
      try {
        effectiveChecker.getDecision(
          context,
          mappedRequest as com.google.studiobot.agentsdk.permissions.PermissionRequest,
        )
      } catch (e: Throwable) {
        // An exception while evaluating rules is treated as Ask, which defers the decision to the
        // supervisor or prompt stages.
        PermissionDecision.Ask
      }

    when (preCheckDecision) {
      is PermissionDecision.Approved -> {
        log.info("ACP Permission approved via PermissionChecker pre-recorded / rule match")
        return permissions.findAllow()
      }
      is PermissionDecision.Denied, PermissionDecision.LockedByAdministrator -> {
        log.info("ACP Permission denied via PermissionChecker pre-recorded / rule match")
        return permissions.findReject()
      }
      is PermissionDecision.Ask -> {}
    }

    // Either supervisor dependency may end up null. A null supervisor skips the cache and LLM
    // stages.
    val effectiveSupervisor =
      supervisorService
        ?: try {
          AgentSupervisorService.getInstance()
        } catch (e: Throwable) {
          null
        }

    val effectiveSupervisorModelService =
      supervisorModelService
        ?: try {
          SupervisorModelService.getInstance()
        } catch (e: Throwable) {
          null
        }

    // Any mode other than FULL_YOLO and AGENT_SUPERVISION goes straight from the checker to the
    // prompt fallback.
    if (effectiveMode == PermissionMode.AGENT_SUPERVISION) {
      val isAutoApproved =
        try {
          (mappedRequest as com.google.studiobot.agentsdk.permissions.PermissionRequest).isAutoApproved(
            project,
            effectiveMode,
          )
        } catch (e: Throwable) {
          false
        }
      if (isAutoApproved) {
        log.info("ACP Permission fast-track auto-approved in AGENT_SUPERVISION mode")
        return permissions.findAllow()
      }

      // Unlike the surrounding lookups, this call is not wrapped, so an exception from it
      // propagates out of evaluate.
      if (effectiveSupervisor != null &&
        effectiveSupervisor.isPreviouslyApproved(
          project,
          mappedRequest as com.google.studiobot.agentsdk.permissions.PermissionRequest,
        )
      ) {
        log.info("ACP Permission approved via supervisor session cache")
        return permissions.findAllow()
      }

      // The LLM stage needs both a supervisor and a model. If either is missing, the request falls
      // through to the prompt.
      if (effectiveSupervisor != null && model != null) {
        try {
          val supervisorDecision =
            effectiveSupervisor.evaluate(
              project,
              mappedRequest as com.google.studiobot.agentsdk.permissions.PermissionRequest,
              model,
              userGoal,
              effectiveSupervisorModelService,
            )

          when (supervisorDecision) {
            is PermissionDecision.Approved -> {
              // The approval is recorded with the supervisor before the allow option is returned.
              effectiveSupervisor.addApproved(mappedRequest as com.google.studiobot.agentsdk.permissions.PermissionRequest)
              log.info("ACP Permission approved by LLM supervisor")
              return permissions.findAllow()
            }
            is PermissionDecision.Denied -> {
              log.info("ACP Permission denied by LLM supervisor: ${supervisorDecision.rationale}")
              return permissions.findReject()
            }
            is PermissionDecision.Ask -> {
              // An Ask verdict, or any other decision type, leaves the method to continue to the
              // prompt fallback.
              log.info("ACP Permission requires user review according to LLM supervisor")
            }
            else -> {}
          }
        } catch (e: CancellationException) {
          // Cancellation is rethrown so that the broader Exception catch below does not swallow
          // coroutine cancellation.
          throw e
        } catch (e: Exception) {
          log.warn("LLM supervisor evaluation failed, falling back to manual prompt", e)
        }
      }
    }

    // Without a prompt handler, auto-grant only when running in a unit test environment.
    if (userPromptHandler == null) {
      // The safe call plus comparison with true treats a missing application as not being in test
      // mode.
      val isUnitTest = ApplicationManager.getApplication()?.isUnitTestMode == true
      if (isUnitTest) {
        log.info("ACP Permission auto-granting fallback in unit test environment")
        // If findAllow yields null, the first offered option is granted instead.
        return permissions.findAllow() ?: permissions.firstOrNull()
      }
      return null
    }

    // The handler's choice is returned unchanged, and that includes null.
    return userPromptHandler(mappedRequest, permissions)
  }
}
