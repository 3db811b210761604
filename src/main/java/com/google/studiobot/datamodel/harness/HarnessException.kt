package com.google.studiobot.datamodel.harness

/** A failure of the agent harness itself, shown to the user as an internal error. */
class HarnessException(message: String, cause: Throwable? = null) : Exception(message, cause)
