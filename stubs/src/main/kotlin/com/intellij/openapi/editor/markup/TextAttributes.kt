// Stand-in for the IDE platform's TextAttributes: the colours of a kind of text.
package com.intellij.openapi.editor.markup

class TextAttributes(val backgroundColor: java.awt.Color? = null)
