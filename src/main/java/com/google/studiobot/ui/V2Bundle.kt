/*
 * Formats chat UI messages by looking up a key in the V2Bundle resource bundle and filling its
 * MessageFormat placeholders.
 */
package com.google.studiobot.ui

import java.text.MessageFormat
import java.util.ResourceBundle

/** The chat UI's messages (messages/V2Bundle.properties). */
object V2Bundle {
  /**
   * Loaded on the first message call, not when the object is first touched.
   */
  private val bundle by lazy { ResourceBundle.getBundle("messages.V2Bundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
