/*
 * Looks up formatted texts in the AgentsCoreBundle resource bundle and returns the bare key when
 * the bundle has no such entry.
 */
package com.google.aiplugin.agents

import java.text.MessageFormat
import java.util.ResourceBundle

/** The agent tools' texts, in messages/AgentsCoreBundle.properties. */
object AgentsCoreBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.AgentsCoreBundle") }

  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
