/*
 * Wires the formatter into a command-line program. It builds the settings store, the ktfmt
 * install, the settings manager and the formatting manager for one project folder, then hands the
 * second argument to a status dump, a settings save, a ktfmt download or a format request. The
 * file list comes from walking the folder, notices go to standard output, and a buffer comes from
 * standard input. Any exception ends the process with exit code 1.
 */
package com.altatix.formatter

import com.altatix.client.Json
import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import com.altatix.codewriter.CodeWriter
import com.altatix.formatter.ktfmt.InstalledKtfmt
import com.altatix.formatter.ktfmt.Ktfmt
import com.altatix.formatter.ktfmt.KtfmtInstall
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * The editor's part, as an example: joins the formatter's classes for the project folder given
 * first, then runs one of `status`, `save SETTINGS.json`, `install-ktfmt`, `format PATH`,
 * `folder [PATH]` (the whole project without one) or `buffer PATH` (standard input as PATH's
 * unsaved text). Settings and ktfmt are kept under ~/.altatix/formatter.
 */
fun main(args: Array<String>): Unit = runBlocking {
    // Without a first argument the current directory is the project; normalizing keeps the
    // relativized file paths free of . and .. segments.
    val project = Path.of(args.getOrElse(0) { "." }).toAbsolutePath().normalize()
    val data = Path.of(System.getProperty("user.home"), ".altatix", "formatter")
    val store = FormatterSettingsStore(data.resolve("settings.json"))
    val install = KtfmtInstall(data.resolve("ktfmt"))
    val settings = FormatterSettingsManager({ project }, store, install)
    // The project's files, relative and "/"-separated, leaving out hidden folders and node_modules.
    val files: suspend () -> List<String> = {
        Files.walk(project).use { paths ->
            paths.filter { Files.isRegularFile(it) }.map { project.relativize(it).joinToString("/") }.toList()
        }.filter { file -> file.split('/').none { it.startsWith(".") || it == "node_modules" } }
    }
    val notifier = object : Notifier {
        override fun begin(work: Work) = object : Notifier.Running {
            override fun done(summary: String) = println("${work.title}: $summary")
            override fun failed(reason: String) = println("${work.title} failed: $reason")
        }
    }
    val formatter = LocalSourceFormatter(Ktfmt(InstalledKtfmt(install)), store::get)
    val manager = FormattingManager({ project }, files, CodeWriter(), notifier, formatter)
    try {
        when (val command = args.getOrNull(1)) {
            "status" -> println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(settings.status()))
            "save" -> {
                settings.save(Json.mapper.readValue(Files.readString(Path.of(args[2])), FormatterSettings::class.java))
                println("Saved.")
            }
            "install-ktfmt" -> {
                // The callback rewrites one console line through the carriage return; received
                // 3000000 of expected 12000000 prints 25%.
                val jar = install.install { received, expected -> print("\rktfmt: ${received * 100 / expected}%") }
                println("\nktfmt is installed at $jar")
            }
            "format", "folder", "buffer" -> {
                // Only buffer reads standard input, to its end, as the unsaved text; format and
                // folder pass null, so the file on disk is formatted and saved.
                val text = if (command == "buffer") System.`in`.readBytes().toString(Charsets.UTF_8) else null
                // A missing path argument becomes "", which together with folder means the whole
                // project.
                val response = manager.format(FormatRequest(args.getOrElse(2) { "" }, command == "folder", text))
                // Prints status and path, and adds ": message" only when there is one, e.g.
                // "skipped a.swift: Install swift-format ...".
                response.files.forEach { println("${it.status} ${it.path}${it.message?.let { message -> ": $message" }.orEmpty()}") }
                response.text?.let(::print)
            }
            else -> throw IllegalArgumentException(
                "Usage: PROJECT status | save SETTINGS.json | install-ktfmt | format PATH | folder [PATH] | buffer PATH",
            )
        }
    } catch (error: Exception) {
        // Falls back to the exception's toString when it has no message.
        System.err.println(error.message ?: error.toString())
        exitProcess(1)
    }
}
