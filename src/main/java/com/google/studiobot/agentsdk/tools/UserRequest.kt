package com.google.studiobot.agentsdk.tools

/** A question the agent asks the user; [R] is the type of the answer. */
interface UserRequest<R>
