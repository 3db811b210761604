package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A scope that lives as long as [disposable]: it is cancelled when that is disposed. */
fun createCoroutineScope(disposable: Disposable): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  Disposer.register(disposable) { scope.cancel() }
  return scope
}
