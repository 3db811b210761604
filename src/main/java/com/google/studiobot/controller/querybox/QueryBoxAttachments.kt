/*
 * Turns the query box's attach, paste and reference-chip events into attachments and references on
 * a shared QueryBoxState, then hands those to a query. The attach paths both end in attachFiles,
 * which sorts each file into an image attachment, a file reference or nothing. Images that are too
 * large are collected and reported in a single error dialog. takeAttachments is the consuming
 * side: it converts what the box holds into blobs and reference payloads and then empties the box.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.MAX_ATTACHMENT_SIZE_MB
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tells the user that [fileNames] were not attached because they are too large. */
fun showAttachmentTooLargeError(project: Project?, fileNames: List<String>) {
  // One name reads "a.png is larger than …", while two read "a.png, b.jpg are larger than …".
  Messages.showErrorDialog(
    "${fileNames.joinToString(", ")} ${if (fileNames.size == 1) "is" else "are"} larger than $MAX_ATTACHMENT_SIZE_MB MB and cannot be attached.",
    "Attachment Too Large",
  )
}

/** The query box's attach, paste and reference-chip events. */
suspend fun handleQueryBoxEvent(project: Project, state: QueryBoxState, event: QueryBoxEvent) {
  when (event) {
    QueryBoxEvent.Attach -> {
      // The file chooser is a modal dialog, so it runs on the EDT; cancelling it yields an empty
      // list, which attaches nothing.
      val chosen = withContext(Dispatchers.EDT) {
        FileChooser.chooseFiles(FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor(), project, null)
      }
      attachFiles(project, state, chosen.map { File(it.path) })
    }
    is QueryBoxEvent.AttachFiles -> attachFiles(project, state, event.files)
    is QueryBoxEvent.OpenReference -> event.reference.navigate(project)
  }
}

/** Supported images become image attachments, text files and folders references; the rest is left out. */
private suspend fun attachFiles(project: Project, state: QueryBoxState, files: List<File>) {
  val tooLarge = mutableListOf<String>()
  for (file in files) {
    // A file with no virtual file is skipped silently and is not reported as too large.
    val virtualFile = QueryBoxFileHelper.getVirtualFile(file) ?: continue
    // Images are checked first, so a file that passes both checks becomes an image attachment and
    // not a reference.
    if (QueryBoxFileHelper.isSupportedImage(project, virtualFile)) {
      // Oversized images call back with their name and yield null, so they are collected instead
      // of attached.
      QueryBoxFileHelper.toImageAttachmentOrNull(project, virtualFile) { tooLarge += it }?.let { state.attachments += it }
    } else if (QueryBoxFileHelper.isSupportedTextOrDirectoryFast(file)) {
      state.references += QueryBoxFileHelper.toFileReference(project, virtualFile)
    }
  }
  // Reporting after the loop gives one dialog for all oversized files rather than one per file.
  if (tooLarge.isNotEmpty()) showAttachmentTooLargeError(project, tooLarge)
}

/** Takes the box's images, stored as [conversation]'s blobs, and its references, as the query's payloads; the box lets go of them. */
suspend fun QueryBoxState.takeAttachments(conversation: Conversation): Pair<List<Blob>, List<UserQueryStep.UserQueryPayload>> {
  // Only image attachments become blobs, but attachments of other kinds are still cleared below.
  val images = attachments.filterIsInstance<ImageFileAttachment>()
  val referred = references.toList()
  val blobFactory = conversation.getBlobFactory()
  // The bytes are read and stored before anything is cleared, so if a read throws, the box keeps
  // its items. A FileReference sends its path as both name and detailed name, and any other
  // reference sends only its detailedName.
  val taken = images.map { blobFactory.create(Files.readAllBytes(it.file), it.mimeType.value, it.file.toString()) } to
    referred.map { if (it is FileReference) UserQueryStep.UserQueryPayload.Reference(it.path.toString(), detailedName = it.path.toString()) else UserQueryStep.UserQueryPayload.Reference(it.detailedName) }
  attachments.clear()
  references.clear()
  return taken
}
