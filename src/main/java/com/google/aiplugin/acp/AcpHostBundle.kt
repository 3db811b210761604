/*
 * Looks up the ACP host's texts by key and fills them in with MessageFormat. A missing key comes
 * back as itself.
 */
package com.google.aiplugin.acp

import java.text.MessageFormat
import java.util.ResourceBundle

/** The ACP host's texts, in messages/AcpHostBundle.properties. */
object AcpHostBundle {
    /**
     * Loaded on the first message call.
     */
    private val bundle by lazy { ResourceBundle.getBundle("messages.AcpHostBundle") }

    fun message(key: String, vararg params: Any?): String =
        if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
