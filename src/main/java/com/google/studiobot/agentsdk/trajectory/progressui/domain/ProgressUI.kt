package com.google.studiobot.agentsdk.trajectory.progressui.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The task-progress UI of a conversation. */
@Serializable
sealed class ProgressUI {
  /** No task progress is shown. */
  @Serializable data object Idle : ProgressUI()
}

/** Persists [ProgressUI]; a stored state that no longer reads back is treated as [ProgressUI.Idle]. */
object ProgressUISerializer : KSerializer<ProgressUI> {
  private val delegate = ProgressUI.serializer()
  override val descriptor: SerialDescriptor = delegate.descriptor

  override fun serialize(encoder: Encoder, value: ProgressUI) = delegate.serialize(encoder, value)

  override fun deserialize(decoder: Decoder): ProgressUI = runCatching { delegate.deserialize(decoder) }.getOrDefault(ProgressUI.Idle)
}
