// Stand-in for the Kotlin compiler's JvmFileClassUtil: a file's facade class is <File>Kt, or its @file:JvmName.
package org.jetbrains.kotlin.fileClasses

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile

class JvmFileClassInfo(val facadeClassFqName: FqName)

object JvmFileClassUtil {
  @JvmStatic
  fun getFileClassInfoNoResolve(file: KtFile): JvmFileClassInfo {
    val jvmName = Regex("@file:JvmName\\(\"([^\"]+)\"\\)").find(file.text)?.groupValues?.get(1)
    return JvmFileClassInfo(file.packageFqName.child(jvmName ?: (file.virtualFile.nameWithoutExtension.replaceFirstChar(Char::uppercaseChar) + "Kt")))
  }
}
