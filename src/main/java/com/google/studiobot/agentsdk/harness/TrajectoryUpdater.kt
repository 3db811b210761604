package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.MutableTrajectory

/** Adds steps to a trajectory before each model request (steering messages, discovered context). */
fun interface TrajectoryUpdater {
  suspend fun update(trajectory: MutableTrajectory)
}

class CompositeTrajectoryUpdater(private val updaters: List<TrajectoryUpdater>) : TrajectoryUpdater {
  override suspend fun update(trajectory: MutableTrajectory) = updaters.forEach { it.update(trajectory) }
}
