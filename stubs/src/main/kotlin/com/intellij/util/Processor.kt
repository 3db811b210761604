// Stand-in for the IDE platform's Processor callback.
package com.intellij.util

fun interface Processor<T> {
  fun process(t: T): Boolean
}
