package com.android.studio.ml.bot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** [transform] of the state flows' values, kept up to date in [scope]; its first value is computed from their current ones. */
fun <A, B, R> combineStateIn(scope: CoroutineScope, a: StateFlow<A>, b: StateFlow<B>, transform: (A, B) -> R): StateFlow<R> =
  combine(a, b, transform).stateIn(scope, SharingStarted.Eagerly, transform(a.value, b.value))

@JvmName("combineStateInScope")
fun <A, B, R> CoroutineScope.combineStateIn(a: StateFlow<A>, b: StateFlow<B>, transform: (A, B) -> R): StateFlow<R> =
  combineStateIn(this, a, b, transform)

fun <A, B, C, D, R> CoroutineScope.combineStateIn(
  a: StateFlow<A>,
  b: StateFlow<B>,
  c: StateFlow<C>,
  d: StateFlow<D>,
  transform: (A, B, C, D) -> R,
): StateFlow<R> = combine(a, b, c, d, transform).stateIn(this, SharingStarted.Eagerly, transform(a.value, b.value, c.value, d.value))
