// Stand-in for the IDE platform's file chooser: a Swing file dialog, choosing nothing without a display.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.GraphicsEnvironment
import javax.swing.JFileChooser

open class FileChooserDescriptor(
  val chooseFiles: Boolean,
  val chooseFolders: Boolean,
  val chooseJars: Boolean,
  val chooseJarsAsFiles: Boolean,
  val chooseJarContents: Boolean,
  val chooseMultiple: Boolean,
)

object FileChooserDescriptorFactory {
  @JvmStatic fun createMultipleFilesNoJarsDescriptor() = FileChooserDescriptor(true, false, false, false, false, true)

  @JvmStatic fun createSingleFolderDescriptor() = FileChooserDescriptor(false, true, false, false, false, false)
}

object FileChooser {
  @JvmStatic
  fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
    if (GraphicsEnvironment.isHeadless()) return emptyArray()
    val chooser = JFileChooser(project?.basePath).apply {
      isMultiSelectionEnabled = descriptor.chooseMultiple
      fileSelectionMode =
        when {
          descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
          descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
          else -> JFileChooser.FILES_ONLY
        }
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyArray()
    val files = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
    return files.mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }.toTypedArray()
  }
}
