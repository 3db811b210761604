// Stand-in for Android Studio's Compose preview elements: a @Preview's name and size, applied to a render configuration.
package com.android.tools.preview

import com.android.tools.configurations.Configuration

data class PreviewDisplaySettings(val name: String, val background: Background = Background.Default) {
  enum class Background {
    Default,
    None,
  }
}

/** The size a @Preview asks for (widthDp, heightDp); null keeps the device's. */
data class PreviewConfiguration(val width: Int?, val height: Int?)

interface ComposePreviewElement<T> {
  val methodFqn: String
  val displaySettings: PreviewDisplaySettings
  val previewElementDefinition: T?

  fun resolve(): Sequence<ComposePreviewElementInstance<T>>
}

class ComposePreviewElementInstance<T>(
  override val methodFqn: String,
  override val displaySettings: PreviewDisplaySettings,
  val configuration: PreviewConfiguration,
  override val previewElementDefinition: T?,
) : ComposePreviewElement<T> {
  override fun resolve() = sequenceOf(this)

  fun createDerivedInstance(displaySettings: PreviewDisplaySettings, configuration: PreviewConfiguration) =
    ComposePreviewElementInstance(methodFqn, displaySettings, configuration, previewElementDefinition)

  fun toPreviewXml() = PreviewXmlBuilder(methodFqn)
}

class PreviewXmlBuilder(private val methodFqn: String) {
  fun buildString() = "<ComposeViewAdapter composableName=\"$methodFqn\"/>"
}

/**
 * Only width and height are applied here, while Android Studio's version also applies the
 * preview's other settings, such as device and locale.
 */
fun ComposePreviewElementInstance<*>.applyTo(configuration: Configuration) {
  configuration.device = configuration.device?.let { it.copy(width = this.configuration.width ?: it.width, height = this.configuration.height ?: it.height) }
}
