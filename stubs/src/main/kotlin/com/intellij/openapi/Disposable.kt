// Stand-in for the IDE platform's Disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()

  /** A disposable with nothing of its own to release. */
  interface Default : Disposable {
    override fun dispose() {}
  }
}
