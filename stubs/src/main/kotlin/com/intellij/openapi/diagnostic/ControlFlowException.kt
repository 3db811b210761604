// Stand-in for the IDE platform's ControlFlowException marker.
package com.intellij.openapi.diagnostic

interface ControlFlowException
