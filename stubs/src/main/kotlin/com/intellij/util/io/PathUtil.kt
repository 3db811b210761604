// Stand-in for the IDE platform's path extension: the path with forward slashes.
package com.intellij.util.io

import java.nio.file.Path

val Path.systemIndependentPath: String
  get() = toString().replace('\\', '/')
