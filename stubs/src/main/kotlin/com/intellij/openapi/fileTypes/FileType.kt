// Stand-in for the IDE platform's FileType: a file's type is named by its extension.
package com.intellij.openapi.fileTypes

data class FileType(val defaultExtension: String)
