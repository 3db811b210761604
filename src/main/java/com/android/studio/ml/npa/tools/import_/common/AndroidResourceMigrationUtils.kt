package com.android.studio.ml.npa.tools.import_.common

/** Names and values made valid for Android resources. */
object AndroidResourceMigrationUtils {
  /** [name] in lower case with every other character than a-z, 0-9 and _ made _; prefixed with [prefix] when it does not start with a letter. */
  fun sanitizeResourceName(name: String, prefix: String = "res_"): String {
    val safe = name.lowercase().replace(Regex("[^a-z0-9_]"), "_")
    return if (safe.firstOrNull()?.isLetter() == true) safe else prefix + safe
  }

  /** [text] as the content of a `<string>`: XML specials escaped, and the apostrophes, quotes and @/? starts that aapt reads. */
  fun escapeXml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "\\'").replace("\"", "\\\"")
      .let { if (it.startsWith("@") || it.startsWith("?")) "\\$it" else it }
}
