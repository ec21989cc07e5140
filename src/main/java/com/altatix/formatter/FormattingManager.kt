/*
 * Formats one source file or every listed file under a project folder, and returns a status for
 * each file. The request path is checked and normalised before any target is chosen. Each file is
 * read from disk or taken from the editor text, passed to the formatter, and written back only
 * when the result differs. Progress is reported through one notifier work item, which ends as
 * done, failed or cancelled. If the open folder changes while the run is going, the run stops.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatRequest
import com.altatix.client.response.FormatFileResult
import com.altatix.client.response.FormatResponse
import com.altatix.codewriter.CodeWriter
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class FormattingManager(
    private val root: () -> Path?,
    private val files: suspend () -> List<String>,
    private val writer: CodeWriter,
    private val notifier: Notifier = Notifier.NONE,
    private val formatter: SourceFormatter,
) {
    suspend fun format(request: FormatRequest): FormatResponse {
        // The folder is captured once here, so it can be compared against root() before each file
        // and before each write.
        val folder = root()?.toAbsolutePath()?.normalize() ?: throw FormattingException(409, "Open a folder first.")
        val asked = Path.of(request.path.ifBlank { "." })
        // Rejects paths that could leave the project, such as "/etc/x", "../a.kt" or "a/../../b".
        if (asked.isAbsolute || asked.normalize().startsWith("..") || request.path.startsWith("lib:"))
            throw FormattingException(400, "Choose a file or folder inside the open project.")
        if (request.folder && request.text != null) throw FormattingException(400, "A folder has no editor buffer.")
        // Turns the path into a relative path with "/" separators, so "src/./a.kt" becomes
        // "src/a.kt", and a blank path or "." becomes "" to mean the project root.
        val path = asked.normalize().joinToString("/").let { if (it == ".") "" else it }
        if (!request.folder && path.isEmpty()) throw FormattingException(400, "Choose a source file.")
        val targets =
            if (request.folder)
                // The trailing "/" keeps the path "src" from matching "srcx/a.kt". The file list
                // is deduplicated and sorted, so the processing order is stable.
                files().filter { path.isEmpty() || it.startsWith("$path/") }.distinct().sorted()
            else listOf(path)
        if (targets.size > 5000) throw FormattingException(413, "Choose a smaller folder (at most 5,000 files per format).")
        val excluded = request.excluded.toSet()
        val work = notifier.begin(Work("source-format", "Code formatting", folder.toString(), cancellable = request.folder))
        val results = mutableListOf<FormatFileResult>()
        var formattedText: String? = null
        return try {
            for (file in targets) {
                currentCoroutineContext().ensureActive()
                // This is checked again for each file, so the run stops if the user opens another
                // folder partway through.
                if (root()?.toAbsolutePath()?.normalize() != folder)
                    throw FormattingException(409, "The open folder changed. Formatting stopped.")
                if (file in excluded) {
                    results += FormatFileResult(file, "skipped", "Unsaved changes in the editor.")
                    continue
                }
                if (FormatterLanguage.of(file.substringAfterLast('.')) == null) {
                    results += FormatFileResult(file, "skipped", "No formatter for this file type.")
                    continue
                }
                try {
                    val absolute = folder.resolve(file).toString()
                    // Editor text is used when it is given. Otherwise the disk read also supplies
                    // the version passed to save.
                    val disk = if (request.text == null) writer.read(absolute) else null
                    val before = request.text ?: disk!!.text
                    val after = formatter.format(folder, file, before).replace("\r\n", "\n")
                    // An empty result from non-blank input is treated as a failure, so a file is
                    // never blanked out.
                    require(before.isBlank() || after.isNotBlank()) { "The formatter returned empty output. The file was not changed." }
                    require(after.length <= 2_000_000) { "The formatted output is too large." }
                    if (root()?.toAbsolutePath()?.normalize() != folder)
                        throw FormattingException(409, "The open folder changed. Formatting stopped.")
                    if (request.text == null) {
                        // Unchanged files are not saved. Editor text is returned to the caller
                        // rather than written to disk.
                        if (after != before) writer.save(absolute, after, disk!!.version)
                    } else formattedText = after
                    results += FormatFileResult(file, if (after == before) "unchanged" else "formatted")
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: FormattingException) {
                    throw exception
                } catch (exception: UnsupportedFormat) {
                    results += FormatFileResult(file, "skipped", exception.message)
                } catch (exception: Exception) {
                    results += FormatFileResult(file, "failed", exception.message?.take(500) ?: "Could not format this file.")
                }
            }
            // Builds a summary such as "2 formatted, 1 unchanged, 0 skipped, 1 failed".
            val summary = listOf("formatted", "unchanged", "skipped", "failed").joinToString(", ") {
                "${results.count { item -> item.status == it }} $it"
            }
            // If any file failed, the work item is marked failed, but the results are still
            // returned.
            if (results.any { it.status == "failed" }) work.failed(summary) else work.done(summary)
            FormatResponse(results, formattedText)
        } catch (exception: CancellationException) {
            work.cancelled()
            throw exception
        } catch (exception: Exception) {
            work.failed(FailureReason.of(exception, "Formatting stopped."))
            throw exception
        }
    }
}
