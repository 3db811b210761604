package com.google.aiplugin.acp.config

import javax.swing.JComponent
import javax.swing.JPanel

internal fun createAcpServersPanel(configurable: AcpServersConfigurable): JComponent = JPanel()
