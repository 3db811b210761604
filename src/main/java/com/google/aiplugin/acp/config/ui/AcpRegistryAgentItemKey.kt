/*
 * Key function that returns null for every registry list item.
 */
package com.google.aiplugin.acp.config.ui

internal object AcpRegistryAgentItemKey : (Any?) -> Nothing? {
    override fun invoke(agent: Any?): Nothing? = null
}
