package com.google.tools.intellij.aiplugin

import java.text.MessageFormat
import java.util.ResourceBundle

/** The plug-in's user-facing texts for the model back end. */
object SmlIjBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.SmlIjBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

/** The model's answer was withheld because it recited a source it may not repeat. */
class CitationBlockingException(message: String) : RuntimeException(message)
