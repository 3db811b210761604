/*
 * Gives a tool call's answer to the model as an optional message and a status. The success and
 * error factories fill in the status, and isError tells real failures apart from both success and
 * the unset default.
 */
package com.google.studiobot.datamodel.tools

import kotlinx.serialization.Serializable

@Serializable
enum class ToolExecutionStatus {
  UNDEFINED_STATUS,
  SUCCESS,
  ERROR_OCCURRED,
  ERR_USER_REJECTED_PROPOSAL,
  ERR_FILE_NOT_FOUND,
  ERR_IO_EXCEPTION,
  ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
  MALFORMATTED_TOOL_CALL,
  TOOL_EXECUTION_INTERRUPTED;

  /**
   * UNDEFINED_STATUS is not counted as an error, so a Response built without a status passes as
   * non-failing.
   */
  val isError: Boolean
    get() = this != SUCCESS && this != UNDEFINED_STATUS
}

/** What a tool call returns to the model. */
@Serializable
data class Response(
  val message: String? = null,
  val executionStatus: ToolExecutionStatus = ToolExecutionStatus.UNDEFINED_STATUS,
) {
  companion object {
    fun success(message: String) = Response(message, ToolExecutionStatus.SUCCESS)

    /**
     * Without an explicit status, an error is reported as ERROR_OCCURRED.
     */
    fun error(message: String, status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED) = Response(message, status)
  }
}
