// Stand-in for the IDE platform's ReadonlyStatusHandler: reports files that cannot be written.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import java.nio.file.Files

class ReadonlyStatusHandler private constructor() {
  class OperationStatus(val readonlyFiles: List<VirtualFile>) {
    fun hasReadonlyFiles() = readonlyFiles.isNotEmpty()
  }

  fun ensureFilesWritable(files: Collection<VirtualFile>): OperationStatus = OperationStatus(files.filterNot { Files.isWritable(it.toNioPath()) })

  companion object {
    @JvmStatic fun getInstance(project: Project) = ReadonlyStatusHandler()
  }
}
