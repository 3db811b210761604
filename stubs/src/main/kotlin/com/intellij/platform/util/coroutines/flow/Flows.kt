// Stand-in for the IDE platform's flow helpers: a StateFlow mapped in a scope.
package com.intellij.platform.util.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

fun <T, R> StateFlow<T>.mapStateIn(scope: CoroutineScope, started: SharingStarted = SharingStarted.Eagerly, transform: (T) -> R): StateFlow<R> =
  map(transform).stateIn(scope, started, transform(value))
