// Stand-in for the IDE platform's ProgressIndicator: the text of a running task.
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
}
