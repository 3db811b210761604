// Stand-in for the IDE platform's currentThreadCoroutineScope: the scope an action's coroutines run in (on the Swing thread).
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing

private val actionScope = CoroutineScope(SupervisorJob() + kotlinx.coroutines.Dispatchers.Swing)

fun currentThreadCoroutineScope(): CoroutineScope = actionScope
