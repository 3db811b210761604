// Stand-in for the IDE platform's credential store types.
package com.intellij.credentialStore

class CredentialAttributes(val serviceName: String, val userName: String? = null)

class Credentials(val userName: String?, private val password: String?) {
  fun getPasswordAsString(): String? = password
}

fun generateServiceName(subsystem: String, key: String) = "IntelliJ Platform $subsystem — $key"
