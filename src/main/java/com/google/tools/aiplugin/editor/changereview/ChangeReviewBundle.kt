/*
 * Looks up change review message strings by key and fills their placeholders with the given
 * parameters.
 */
package com.google.tools.aiplugin.editor.changereview

import java.text.MessageFormat
import java.util.ResourceBundle

/** The change review's messages, from messages/ChangeReviewBundle.properties. */
object ChangeReviewBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.ChangeReviewBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
