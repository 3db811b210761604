/*
 * Formats messages from the StudioGeminiBundle resource bundle, loaded on first use. A missing key
 * makes getString throw MissingResourceException.
 */
package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle

/** The Studio Gemini features' messages (messages/StudioGeminiBundle.properties). */
object StudioGeminiBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.StudioGeminiBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
