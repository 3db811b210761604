package com.google.studiobot.agentsdk.acp

/** Where a sign-in of an ACP agent stands. */
sealed class AuthStatus {
  object Success : AuthStatus()

  object InProgress : AuthStatus()

  object Cancelled : AuthStatus()

  class Failed(val error: Throwable, val formattedMessage: String) : AuthStatus()
}
