/*
 * Formats localized messages by looking up the key in the lazily loaded bundle and filling its
 * MessageFormat placeholders with the parameters.
 */
package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle

/** The Studio ML features' messages (messages/SmlBundle.properties). */
object SmlBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.SmlBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)

  fun getMessage(key: String): String = message(key)
}
