package com.google.aiplugin.primitives

import androidx.compose.ui.graphics.Color

private val COLOR_LITERAL = Regex("(?<![\\w#])(#[0-9a-fA-F]{8}|#[0-9a-fA-F]{6}|0x[0-9a-fA-F]{8})(?!\\w)")

/** The colour literals of [text] (`#RRGGBB`, `#AARRGGBB`, `0xAARRGGBB`) and their colours. */
fun extractColorsFromText(text: String): Map<String, Color> =
  COLOR_LITERAL.findAll(text).map { it.value }.distinct().associateWith { literal ->
    val hex = literal.removePrefix("#").removePrefix("0x")
    val argb = hex.toLong(16).let { if (hex.length == 6) it or 0xFF000000L else it }
    Color(argb.toInt())
  }
