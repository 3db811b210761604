// Stand-in for the IDE platform's Process.awaitExit: suspends until the process ends.
package com.intellij.util.io

import kotlinx.coroutines.future.await

suspend fun Process.awaitExit(): Int = onExit().await().exitValue()
