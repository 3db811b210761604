// Stand-in for Android Studio's Fast Preview compilation result.
package com.android.tools.compile.fast

sealed interface CompilationResult {
  data object Success : CompilationResult

  class WithThrowable(val e: Throwable) : CompilationResult
}

val CompilationResult.isSuccess: Boolean
  get() = this == CompilationResult.Success
