// Stand-in for the IDE platform's UserDataHolder: values kept under keys on an object (a project).
package com.intellij.openapi.util

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?

  fun <T> putUserData(key: Key<T>, value: T?)
}

fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }
