package com.android.studio.ml.journeys

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

/** Hears when journey files start and finish running. */
interface JourneyExecutionListener {
  fun journeyStarted(file: VirtualFile)

  /** [result] is the agent's report, or null when the run ended without one. */
  fun journeyFinished(file: VirtualFile, result: String?)
}

val JOURNEY_EXECUTION_TOPIC: Topic<JourneyExecutionListener> =
  Topic.create("Journey execution", JourneyExecutionListener::class.java)
