package com.altatix.formatter.ktfmt

import com.altatix.formatter.FormattingException
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads the pinned ktfmt jar into [home], once. The published jar is fetched from the
 * repository, verified against the checksum pinned in [KtfmtRelease], and refused if it does not match.
 */
class KtfmtInstall(
    /** Where managed formatters live, one directory per version. */
    private val home: Path,
    val release: KtfmtRelease = KtfmtRelease.pinned(),
    /** Where ktfmt is published. */
    private val repository: URI = URI("https://repo1.maven.org/maven2/"),
    private val http: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
) {
    /** One fetch at a time; a request that arrives mid-fetch waits for it instead of racing it. */
    private val lock = Mutex()

    /** The installed jar. The version is part of the path, so an upgrade never reuses a jar it did not check. */
    val jar: Path get() = home.resolve(release.version).resolve("ktfmt-${release.version}-with-dependencies.jar")

    /** Whether the installed jar is present. It is verified before it is ever placed here. */
    fun installed(): Boolean = Files.isRegularFile(jar)

    /** Downloads and installs the jar unless it is already there. Returns the installed jar. */
    suspend fun install(progress: (received: Long, expected: Long) -> Unit = { _, _ -> }): Path = lock.withLock {
        // Checked again under the lock, so a caller that waited behind a fetch returns the jar
        // without downloading it again.
        if (installed()) return@withLock jar
        // Interruptible wrapping lets cancellation interrupt the blocking download.
        runInterruptible(Dispatchers.IO) { fetch(progress) }
    }

    private fun fetch(progress: (Long, Long) -> Unit): Path {
        val destination = jar
        Files.createDirectories(destination.parent)
        // The temporary file sits beside the destination so the atomic move stays within one
        // directory.
        val partial = Files.createTempFile(destination.parent, ".ktfmt-", ".part")
        try {
            val response = try {
                http.send(
                    HttpRequest.newBuilder(repository.resolve(release.path)).timeout(Duration.ofMinutes(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream(),
                )
            } catch (error: IOException) {
                System.err.println("ktfmt install: the download failed: $error")
                throw FormattingException(503, "ktfmt could not be downloaded: check the connection and try again.")
            }
            // The unread body is closed so the connection is released before failing.
            if (response.statusCode() != 200) {
                response.body().close()
                throw FormattingException(503, "ktfmt could not be downloaded (Maven Central answered ${response.statusCode()}).")
            }
            val sha256 = MessageDigest.getInstance("SHA-256")
            try {
                // The digest covers exactly the bytes written to the partial file.
                DigestInputStream(response.body(), sha256).use { source ->
                    Files.newOutputStream(partial).use { sink ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                        var received = 0L
                        while (true) {
                            val read = source.read(buffer)
                            if (read < 0) break
                            sink.write(buffer, 0, read)
                            received += read
                            // The expected size comes from the pinned release, not the response,
                            // so received can exceed it.
                            progress(received, release.bytes)
                        }
                    }
                }
            } catch (error: IOException) {
                System.err.println("ktfmt install: the download stopped: $error")
                throw FormattingException(503, "ktfmt's download stopped part way. Try again.")
            }
            // Two lowercase hex digits per byte, so byte 0x0a becomes "0a"; release.sha256 must
            // use the same form.
            if (sha256.digest().joinToString("") { "%02x".format(it) } != release.sha256) {
                throw FormattingException(503, "The ktfmt that was downloaded is not the published one (its checksum differs), so it was not kept.")
            }
            // The jar was checked before this move, so a jar found in place later needs no second read.
            Files.move(partial, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // Runs only after the new jar is in place; plain files in home are kept.
            removeOtherVersions()
            return destination
        } finally {
            // After a successful move the partial file is gone, so this only deletes what a failed
            // fetch left.
            Files.deleteIfExists(partial)
        }
    }

    /**
     * The listing is collected before deleting, so the directory stream is closed first.
     */
    private fun removeOtherVersions() {
        Files.list(home).use { entries ->
            entries.filter { Files.isDirectory(it) && it.fileName.toString() != release.version }.toList()
        }.forEach { it.toFile().deleteRecursively() }
    }
}
