// Stand-in for the IDE platform's PasswordSafe: credentials kept in a properties file in the system directory, readable by its owner only.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * Keeps only the password, by service name, in a plain file; the platform stores whole credentials
 * in a keychain or KeePass database.
 */
class PasswordSafe private constructor() {
  private val file get() = PathManager.getSystemDir().resolve("credentials.properties")

  @Synchronized
  private fun load() = Properties().also { p -> if (Files.exists(file)) Files.newBufferedReader(file).use { p.load(it) } }

  @Synchronized
  fun get(attributes: CredentialAttributes): Credentials? =
    load().getProperty(attributes.serviceName)?.let { Credentials(attributes.userName, it) }

  fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.getPasswordAsString()

  @Synchronized
  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    val p = load()
    val password = credentials?.getPasswordAsString()
    if (password == null) p.remove(attributes.serviceName) else p.setProperty(attributes.serviceName, password)
    Files.createDirectories(file.parent)
    Files.newBufferedWriter(file).use { p.store(it, null) }
    runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
  }

  companion object {
    @JvmStatic val instance = PasswordSafe()
  }
}
