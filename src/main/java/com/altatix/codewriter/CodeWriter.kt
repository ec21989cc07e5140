/*
 * Reads files as UTF-8 text tagged with a SHA-256 hex digest of their bytes, and saves new text
 * only while the file's digest still equals the tag from that read.
 */
package com.altatix.codewriter

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** Reads and saves source files, refusing to save over a file that changed since it was read. */
class CodeWriter {
    /** A file's text and the version of it on disk that was read. */
    data class Contents(val text: String, val version: String)

    fun read(path: String): Contents {
        val bytes = Files.readAllBytes(Path.of(path))
        return Contents(bytes.toString(Charsets.UTF_8), version(bytes))
    }

    /** Writes [text] only while the file still has [version], so another writer's change is never lost. */
    @Synchronized
    fun save(path: String, text: String, version: String) {
        val file = Path.of(path)
        // The file is reread and its digest compared before writing, and a mismatch throws
        // IllegalStateException. Synchronization keeps this check and its write together across
        // saves on one instance.
        check(version(Files.readAllBytes(file)) == version) { "The file changed on disk since it was read. Nothing was saved." }
        Files.writeString(file, text)
    }

    private fun version(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
