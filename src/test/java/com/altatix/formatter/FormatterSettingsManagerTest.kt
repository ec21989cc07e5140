/*
 * Tests the settings manager with a temporary folder that is both data folder and project: saves
 * are validated before anything is written, and stored settings drop entries equal to the
 * defaults.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatterSettings
import com.altatix.client.request.LanguageFormat
import com.altatix.client.response.FormatterToolStatus
import com.altatix.formatter.ktfmt.KtfmtInstall
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FormatterSettingsManagerTest {
    @TempDir
    lateinit var data: Path

    /**
     * Each call builds a fresh manager and store over the same file, so a later call sees only
     * what reached disk.
     */
    private fun manager() =
        FormatterSettingsManager({ data }, FormatterSettingsStore(data.resolve("settings.json")), KtfmtInstall(data.resolve("ktfmt")))

    @Test
    fun `invalid choices are refused and nothing is stored`() = runBlocking {
        // Each choice breaks one rule: prettier for Java, an unknown language id, indent size 0, a
        // blank custom command, and bin/gofmt as a command. All must fail with status 400.
        for (choice in listOf(
            mapOf("java" to LanguageFormat(formatter = "prettier")),
            mapOf("cobol" to LanguageFormat()),
            mapOf("go" to LanguageFormat(indentSize = 0)),
            mapOf("go" to LanguageFormat(formatter = "custom", command = " ")),
            mapOf("go" to LanguageFormat(formatter = "custom", command = "bin/gofmt")),
        )) {
            assertEquals(400, assertThrows<FormattingException> { manager().save(FormatterSettings(choice)) }.status)
        }
        // The store file never appears, so validation happens before any write.
        assertFalse(Files.exists(data.resolve("settings.json")))
    }

    @Test
    fun `saved choices without the defaults are read back by a new store, and status lists the tools`() = runBlocking {
        val java = LanguageFormat(formatter = "google-java-format", indentSize = 2)
        manager().save(FormatterSettings(mapOf("java" to java, "python" to LanguageFormat()), editorConfig = false))
        val status = manager().status()
        // python with all defaults is not kept, while java's non-default choice and editorConfig
        // false are.
        assertEquals(FormatterSettings(mapOf("java" to java), editorConfig = false), status.settings)
        val languages = status.languages.associateBy { it.id }
        assertEquals(listOf("kotlinlang", "google", "meta", "off"), languages.getValue("kotlin").options)
        assertEquals(FormatterToolStatus("ktfmt", "kotlinlang", false, null), languages.getValue("kotlin").tools.single())
        assertEquals(FormatterToolStatus("Eclipse JDT", "eclipse", true, null), languages.getValue("java").tools.first())
        assertEquals(listOf("default", "custom", "off"), languages.getValue("go").options)
    }
}
