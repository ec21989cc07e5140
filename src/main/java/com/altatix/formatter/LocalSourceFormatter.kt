package com.altatix.formatter

import com.altatix.client.request.FormatterSettings
import com.altatix.client.request.LanguageFormat
import com.altatix.formatter.ktfmt.Ktfmt
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.eclipse.jdt.core.ToolFactory
import org.eclipse.jdt.core.formatter.CodeFormatter
import org.eclipse.jface.text.Document

/**
 * Formats one text document locally and returns the replacement text.
 *
 * Kotlin is always formatted with the built-in ktfmt formatter, Java with the
 * Eclipse formatter when selected, and other languages with a custom command or
 * a locally installed tool. Large files are rejected before expensive formatter
 * work starts.
 */
internal class LocalSourceFormatter(
    private val ktfmt: Ktfmt,
    private val settings: suspend () -> FormatterSettings,
    private val tools: FormatterTools,
) : SourceFormatter {
    constructor(
        ktfmt: Ktfmt,
        settings: suspend () -> FormatterSettings = { FormatterSettings() },
    ) : this(ktfmt, settings, FormatterTools())

    // Only one document is formatted at a time.
    private val slots = Semaphore(1)

    override suspend fun format(root: Path, path: String, text: String): String =
        slots.withPermit {
            // The size check runs inside the permit and before settings are read, so an oversized
            // file costs no formatter work. Exactly 2,000,000 characters is still accepted.
            require(text.length <= 2_000_000) { "This file is too large to format (limit: 2 million characters)." }
            // A path with no dot yields the whole lowercased path as the extension, which then
            // usually matches no language.
            val extension = path.substringAfterLast('.').lowercase(Locale.ROOT)
            val language = FormatterLanguage.of(extension)
                ?: throw UnsupportedFormat("No source formatter is available for .$extension files.")
            val all = settings()
            val configured = all.languages[language.id] ?: LanguageFormat()
            // A saved formatter name that this language does not offer falls back to its first
            // option instead of failing.
            val formatter = configured.formatter.takeIf { it in language.options } ?: language.options.first()
            if (formatter == "off") throw UnsupportedFormat("${language.label} formatting is off in Settings › Formatter.")

            val file = root.resolve(path)
            if (language == FormatterLanguage.KOTLIN) {
                val style = BuiltInStyles.kotlin(formatter, editorConfig(all, root, path))
                return@withPermit runInterruptible(Dispatchers.Default) { ktfmt.format(style, text) }
            }
            if (language == FormatterLanguage.JAVA && formatter == "eclipse") {
                val options = BuiltInStyles.java(configured, editorConfig(all, root, path))
                return@withPermit runInterruptible(Dispatchers.Default) {
                    // A null edit means the Eclipse formatter could not parse the text. The whole
                    // text is formatted at indentation level 0 with "\n" line endings. K_UNKNOWN,
                    // as JDT formats a K_COMPILATION_UNIT with syntax errors instead of refusing it.
                    val edit = ToolFactory.createCodeFormatter(options)
                        .format(
                            CodeFormatter.K_UNKNOWN or CodeFormatter.F_INCLUDE_COMMENTS,
                            text, 0, text.length, 0, "\n",
                        )
                        ?: throw IllegalArgumentException("Java syntax could not be formatted. Fix syntax errors and try again.")
                    // The edit's offsets refer to the original text, so it is applied to a
                    // document built from that same text.
                    val document = Document(text)
                    edit.apply(document)
                    document.get()
                }
            }

            if (formatter == "custom") {
                require(configured.command.isNotBlank()) { "Set the custom ${language.label} formatter in Settings › Formatter." }
                val command = configured.command.trim()
                // Every "{file}" in each argument becomes the path resolved against root.
                val args = configured.args.map { it.replace("{file}", file.toString()) }
                return@withPermit tools.run(
                    root, path, text, command, args,
                    "The custom ${language.label} formatter $command was not found. " +
                            "Check Settings › Formatter. Nothing was changed.",
                )
            }

            val tool = language.tool
                ?: throw UnsupportedFormat("No source formatter is available for .$extension files.")
            tools.run(
                root, path, text, tool, language.toolArgs(file),
                "Install $tool locally to format .$extension files. Nothing was installed or changed.",
            )
        }

    /**
     * .editorconfig is read on the IO dispatcher only when enabled in settings.
     */
    private suspend fun editorConfig(settings: FormatterSettings, root: Path, path: String): EditorConfigStyle =
        if (settings.editorConfig) runInterruptible(Dispatchers.IO) { EditorConfigStyle.read(root, path) }
        else EditorConfigStyle.NONE
}
