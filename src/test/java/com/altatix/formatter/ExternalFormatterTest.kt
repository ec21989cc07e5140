/*
 * Tests formatting through external programs, using editor buffers so results come back as text:
 * prettier resolved from the project's node_modules, a user-defined custom command, and a tool
 * that is not installed.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import com.altatix.client.request.LanguageFormat
import com.altatix.client.response.FormatFileResult
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExternalFormatterTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `prettier is found in the project's node_modules and its errors fail the file`() = runBlocking {
        // .ci/run installs prettier into stubs/node_modules.
        Files.createSymbolicLink(root.resolve("node_modules"), Path.of("stubs/node_modules").toAbsolutePath())
        val manager = formatting(root)
        val response = manager.format(FormatRequest("web/src/a.ts", text = "const  a = {b:1}"))
        assertEquals("const a = { b: 1 };\n", response.text)

        // Invalid syntax fails that one file with prettier's own error text, rather than throwing
        // out of format.
        val broken = manager.format(FormatRequest("web/b.ts", text = "const = ;")).files.single()
        assertEquals("failed", broken.status)
        assertTrue("SyntaxError" in broken.message!!, broken.message)

        // A language whose tool is absent is skipped, not failed, with a message saying nothing
        // was changed.
        assertEquals(
            FormatFileResult("a.swift", "skipped", "Install swift-format locally to format .swift files. Nothing was installed or changed."),
            manager.format(FormatRequest("a.swift", text = "let x = 1")).files.single(),
        )
    }

    @Test
    fun `a custom command gets the file's path for {file}, and a missing one skips the file`() = runBlocking {
        // sh -c runs the script with {file} as $0, so the echoed comment shows the absolute path
        // the placeholder became, while cat passes the buffer through from standard input.
        val custom = LanguageFormat(formatter = "custom", command = "sh", args = listOf("-c", "cat; echo \"// \$0\"", "{file}"))
        val response = formatting(root, FormatterSettings(mapOf("c" to custom))).format(FormatRequest("src/a.c", text = "int x;\n"))
        assertEquals("int x;\n// ${root.resolve("src/a.c")}\n", response.text)

        // A command that cannot be found skips the file instead of failing it.
        val missing = FormatterSettings(mapOf("c" to custom.copy(command = "no-such-formatter")))
        assertEquals("skipped", formatting(root, missing).format(FormatRequest("src/a.c", text = "int x;\n")).files.single().status)
    }
}
