// Stand-in for the IDE platform's Decompressor: tar(.gz) and zip extraction with an entry filter, read with commons-compress.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.function.Predicate
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

abstract class Decompressor protected constructor(protected val source: Path) {
  enum class EscapingSymlinkPolicy { ALLOW, DISALLOW }

  class Entry(val name: String, val type: Type, val mode: Int, val linkTarget: String?) {
    enum class Type { FILE, DIR, SYMLINK }
  }

  private var filter: Predicate<Entry> = Predicate { true }
  private var symlinkPolicy = EscapingSymlinkPolicy.ALLOW

  fun entryFilter(filter: Predicate<Entry>) = apply { this.filter = filter }

  fun escapingSymlinkPolicy(policy: EscapingSymlinkPolicy) = apply { symlinkPolicy = policy }

  protected abstract fun open(): ArchiveInputStream<*>

  fun extract(outputDir: Path) {
    val root = outputDir.toAbsolutePath().normalize()
    open().use { input ->
      while (true) {
        val raw = input.nextEntry ?: break
        val tar = raw as? TarArchiveEntry
        val type = when { raw.isDirectory -> Entry.Type.DIR; tar?.isSymbolicLink == true -> Entry.Type.SYMLINK; else -> Entry.Type.FILE }
        val entry = Entry(raw.name.trimEnd('/'), type, tar?.mode ?: 0, tar?.linkName)
        if (!filter.test(entry)) continue
        val target = root.resolve(entry.name).normalize()
        if (!target.startsWith(root)) throw java.io.IOException("Invalid entry name: ${entry.name}")
        when (type) {
          Entry.Type.DIR -> Files.createDirectories(target)
          Entry.Type.SYMLINK -> {
            val link = target.parent.resolve(entry.linkTarget!!).normalize()
            if (symlinkPolicy == EscapingSymlinkPolicy.DISALLOW && !link.startsWith(root)) throw java.io.IOException("Invalid symlink: ${entry.name}")
            Files.createDirectories(target.parent)
            Files.createSymbolicLink(target, Path.of(entry.linkTarget))
          }
          Entry.Type.FILE -> {
            Files.createDirectories(target.parent)
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
            // Only the owner-execute bit of a tar entry is applied in this stub, and zip entries
            // always arrive with mode 0, whereas the platform's Decompressor sets the entry's full
            // POSIX permissions on Unix.
            if (entry.mode and 0b001_000_000 != 0) target.toFile().setExecutable(true, true)
          }
        }
      }
    }
  }

  class Tar(source: Path) : Decompressor(source) {
    override fun open(): ArchiveInputStream<*> {
      val stream = Files.newInputStream(source).buffered()
      stream.mark(2)
      val gzip = stream.read() == 0x1f && stream.read() == 0x8b
      stream.reset()
      return TarArchiveInputStream(if (gzip) GzipCompressorInputStream(stream) else stream)
    }
  }

  class Zip(source: Path) : Decompressor(source) {
    override fun open(): ArchiveInputStream<*> = ZipArchiveInputStream(Files.newInputStream(source).buffered())
  }
}
