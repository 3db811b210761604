// Stand-in for the IDE platform's @RequiresEdt (documentation only).
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
