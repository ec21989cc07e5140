/*
 * formatting builds a formatting manager over a test project the way the command-line example
 * does. It lists every regular file with no hidden-folder or node_modules filter and reads fixed
 * settings. write creates a file along with its parent folders.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatterSettings
import com.altatix.codewriter.CodeWriter
import com.altatix.formatter.ktfmt.InstalledKtfmt
import com.altatix.formatter.ktfmt.Ktfmt
import com.altatix.formatter.ktfmt.KtfmtInstall
import com.altatix.notification.Notifier
import java.nio.file.Files
import java.nio.file.Path

/** Joins the formatter for the project in [root] as the example does, with [settings] fixed. */
internal fun formatting(
    root: Path,
    settings: FormatterSettings = FormatterSettings(),
    notifier: Notifier = Notifier.NONE,
    install: KtfmtInstall = KtfmtInstall(root.resolve(".ktfmt")),
    folder: () -> Path? = { root },
) = FormattingManager(
    folder,
    { Files.walk(root).use { paths -> paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).joinToString("/") }.toList() } },
    CodeWriter(),
    notifier,
    LocalSourceFormatter(Ktfmt(InstalledKtfmt(install))) { settings },
)

/**
 * Returns the written file's path so tests can read it back.
 */
internal fun Path.write(path: String, text: String): Path =
    resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }
