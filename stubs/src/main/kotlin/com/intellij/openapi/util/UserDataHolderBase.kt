// Stand-in for the IDE platform's UserDataHolderBase: an object's user data by key.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

open class UserDataHolderBase {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  fun <T> getUserData(key: Key<T>): T? = key.get(data)

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}
