package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow

/** Runs [block], logging what it throws instead of passing it on; cancellation still passes. */
inline fun catchAndLog(block: () -> Unit) {
  try {
    block()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    Logger.getInstance("catchAndLog").warn(e.message ?: e.toString(), e)
  }
}

/** Whether internal diagnostics are shown: in unit tests and internal builds. */
fun isInternalOrUnitTestMode(): Boolean = ApplicationManager.getApplication().let { it.isUnitTestMode || it.isInternal }

/** Combines six flows with a typed transform. */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, R> combine(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  flow3: Flow<T3>,
  flow4: Flow<T4>,
  flow5: Flow<T5>,
  flow6: Flow<T6>,
  transform: suspend (T1, T2, T3, T4, T5, T6) -> R,
): Flow<R> =
  kotlinx.coroutines.flow.combine(flow1, flow2, flow3, flow4, flow5, flow6) { args ->
    transform(args[0] as T1, args[1] as T2, args[2] as T3, args[3] as T4, args[4] as T5, args[5] as T6)
  }
