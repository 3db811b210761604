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
) {
  var title: String? = null
  var extensions: List<String> = emptyList()

  fun withTitle(title: String) = apply { this.title = title }

  fun withExtensionFilter(description: String, vararg extensions: String) = apply { this.extensions = extensions.toList() }
}

object FileChooserDescriptorFactory {
  @JvmStatic fun createMultipleFilesNoJarsDescriptor() = FileChooserDescriptor(true, false, false, false, false, true)

  @JvmStatic fun createSingleFolderDescriptor() = FileChooserDescriptor(false, true, false, false, false, false)
}

object FileChooser {
  /** Choices made instead of showing the dialog, in turn: set by tests, or by the setting `standin.fileChooser.answers` (choices separated by `|`, the files of one by `,`). */
  val answers = ArrayDeque((System.getProperty("standin.fileChooser.answers") ?: "").split('|').filter { it.isNotBlank() }.map { it.split(',') })

  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    chooseFiles(descriptor, project, toSelect).firstOrNull()

  @JvmStatic
  fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
    answers.removeFirstOrNull()?.let { paths -> return paths.mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.trim()) }.toTypedArray() }
    if (GraphicsEnvironment.isHeadless()) return emptyArray()
    // The descriptor's extension filter and toSelect are ignored, and the dialog starts in the
    // project folder; the platform filters files by extension and preselects toSelect.
    val chooser = JFileChooser(project?.basePath).apply {
      descriptor.title?.let { dialogTitle = it }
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
