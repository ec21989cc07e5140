/*
 * Tests downloading ktfmt from a loopback HTTP server that acts as a Maven repository: installing
 * and using the pinned release, reporting its path, skipping Kotlin before it is installed, and
 * refusing a jar that is not the pinned one.
 */
package com.altatix.formatter.ktfmt

import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import com.altatix.client.request.LanguageFormat
import com.altatix.client.response.FormatFileResult
import com.altatix.formatter.FormatterSettingsManager
import com.altatix.formatter.FormatterSettingsStore
import com.altatix.formatter.FormattingException
import com.altatix.formatter.formatting
import com.altatix.formatter.write
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class KtfmtInstallTest {
    @TempDir
    lateinit var home: Path

    @TempDir
    lateinit var project: Path

    private val release = KtfmtRelease.pinned()

    /** What the loopback repository serves at the pinned release's path. */
    private var served: Path = Path.of("target/tools/ktfmt-${release.version}-with-dependencies.jar")

    /**
     * Port 0 lets the system pick a free port; the repository URI reads it back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/maven2/") { exchange ->
            exchange.use {
                if (it.requestURI.path != "/maven2/${release.path}") return@use it.sendResponseHeaders(404, -1)
                it.sendResponseHeaders(200, Files.size(served))
                Files.copy(served, it.responseBody)
            }
        }
        start()
    }

    private val install by lazy { KtfmtInstall(home, repository = URI("http://127.0.0.1:${server.address.port}/maven2/")) }

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `the pinned ktfmt is installed from the repository and formats Kotlin`() = runBlocking {
        // A folder for another version is created first, and the install must remove it.
        Files.createDirectories(home.resolve("0.1"))
        val progress = mutableListOf<Long>()
        // install returns the jar path, and every progress call reports the release's full byte
        // count as expected.
        assertEquals(install.jar, install.install { received, expected -> progress += received; assertEquals(release.bytes, expected) })
        assertEquals(release.bytes, progress.last())
        assertTrue(install.installed())
        assertFalse(Files.exists(home.resolve("0.1")))

        project.write(".editorconfig", "[*.kt]\nindent_size = 4\n")
        // With indent_size 4 from .editorconfig, the meta style indents the continuation line by 8
        // spaces.
        project.write("A.kt", "fun f(x: Int) =\n  listOf(x).map { it + 1 }.filter { it > 1 }.map { it * 2 }.first { it > 3 }.toString()\n")
        val meta = FormatterSettings(mapOf("kotlin" to LanguageFormat(formatter = "meta")))
        assertEquals(listOf(FormatFileResult("A.kt", "formatted")), formatting(project, meta, install = install).format(FormatRequest("A.kt")).files)
        assertEquals(
            "fun f(x: Int) =\n        listOf(x).map { it + 1 }.filter { it > 1 }.map { it * 2 }.first { it > 3 }.toString()\n",
            Files.readString(project.resolve("A.kt")),
        )
        // Status from a new manager finds the installed jar and reports its path for the kotlin
        // tool.
        val status = FormatterSettingsManager({ project }, FormatterSettingsStore(home.resolve("settings.json")), install).status()
        assertEquals(install.jar.toString(), status.languages.first { it.id == "kotlin" }.tools.single().path)
    }

    @Test
    fun `Kotlin is skipped before ktfmt is installed, and a jar that is not the pinned one is refused`() = runBlocking {
        project.write("A.kt", "fun  f() = 1\n")
        // Without an install, Kotlin files are skipped with Ktfmt.MISSING as the message rather
        // than failing.
        assertEquals(listOf(FormatFileResult("A.kt", "skipped", Ktfmt.MISSING)), formatting(project, install = install).format(FormatRequest("A.kt")).files)

        // The Kotlin source is served in place of the jar, so the download is not the pinned
        // release and install must fail with 503.
        served = project.resolve("A.kt")
        assertEquals(503, assertThrows<FormattingException> { install.install() }.status)
        assertFalse(install.installed())
        // The version folder is left empty, so a rejected download leaves no partial file behind.
        assertEquals(emptyList<Path>(), Files.list(home.resolve(release.version)).use { it.toList() })
    }
}
