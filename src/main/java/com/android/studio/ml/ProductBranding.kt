/*
 * Supplies the icons that product builds show. The first-party provider is one shared instance, so
 * its icon is loaded from the plug-in's resources only once.
 */
package com.android.studio.ml

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/** The icons a product build shows for the Gemini features. */
interface ProductBrandingProvider {
  val suggestCommitMessageIcon: Icon
}

object DefaultBrandingProviderFactory {
  private val firstParty =
    object : ProductBrandingProvider {
      override val suggestCommitMessageIcon: Icon = IconLoader.getIcon("/icons/suggestCommitMessage.svg", DefaultBrandingProviderFactory::class.java)
    }

  fun forFirstParty(): ProductBrandingProvider = firstParty
}
