/*
 * Runs an external formatter by finding its executable, piping the given text to its standard
 * input and returning its standard output. The `find` method checks, in order, an explicit path,
 * then `node_modules/.bin` folders from the file's folder up to `root`, then `PATH` and several
 * fixed bin folders. The `run` method starts the process in `root` and reads both output streams
 * while writing the input. It caps output at 8,000,000 bytes and the whole run at 30 seconds.
 */
package com.altatix.formatter

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class FormatterTools {
    suspend fun run(
        root: Path,
        path: String,
        text: String,
        command: String,
        args: List<String>,
        missing: String,
    ): String {
        // Lookup does blocking file checks, so it runs interruptibly on IO; a null result becomes
        // `UnsupportedFormat` with the caller's message.
        val executable = runInterruptible(Dispatchers.IO) { find(command, root, path) } ?: throw UnsupportedFormat(missing)
        val name = executable.fileName.toString()
        return withContext(Dispatchers.Default) {
            withTimeoutOrNull(30.seconds) {
                coroutineScope {
                    val process = runInterruptible(Dispatchers.IO) {
                        ProcessBuilder(listOf(executable.toString()) + args)
                            .directory(root.toFile())
                            .start()
                    }
                    try {
                        // Reading stdout and stderr while writing stdin, all concurrently, keeps
                        // the process from stalling on a full pipe.
                        val output = async(Dispatchers.IO) { read(process.inputStream) }
                        val errors = async(Dispatchers.IO) { read(process.errorStream) }
                        val input = async(Dispatchers.IO) { process.outputStream.use { it.write(text.toByteArray()) } }
                        val ended = process.onExit().await()
                        input.await()
                        val result = output.await()
                        val error = errors.await()
                        // A non-zero exit reports up to 500 characters of stderr, or a generic
                        // message when stderr is blank.
                        if (ended.exitValue() != 0) {
                            throw IllegalArgumentException(error.take(500).ifBlank { "$name could not format this file." })
                        }
                        result
                    } finally {
                        // Runs on success, failure, timeout or cancellation; `NonCancellable` lets
                        // the pipes close even after the timeout cancelled this scope.
                        process.destroyForcibly()
                        withContext(NonCancellable + Dispatchers.IO) {
                            process.inputStream.close()
                            process.errorStream.close()
                            process.outputStream.close()
                        }
                    }
                }
            } ?: throw IllegalArgumentException("$name did not finish within 30 seconds.")
        }
    }

    internal fun read(input: InputStream): String {
        // Reading one byte past the limit separates exactly 8,000,000 bytes (accepted) from more
        // (rejected) without reading unbounded output.
        val bytes = input.readNBytes(8_000_001)
        if (bytes.size > 8_000_000) {
            throw IllegalArgumentException("The formatter returned too much output.")
        }
        return bytes.toString(Charsets.UTF_8)
    }

    fun find(name: String, root: Path?, file: String = ""): Path? {
        if (name.isBlank()) {
            return null
        }
        // A name containing a separator is used as given and must be absolute; a relative path
        // returns null.
        if ('/' in name || File.separatorChar in name) {
            val path = Path.of(name)
            return path.takeIf { it.isAbsolute && Files.isRegularFile(it) && Files.isExecutable(it) }
        }
        val local = root?.let {
            // Walks up from the file's folder while staying inside `root`: root `/p` and file
            // `a/b/x.js` give `/p/a/b`, `/p/a`, `/p`. A blank file starts at `root`.
            generateSequence(if (file.isBlank()) it else it.resolve(file).parent) { item ->
                item.parent?.takeIf { parent -> parent.startsWith(it) }
            }.map { item -> item.resolve("node_modules/.bin") }.toList()
        }.orEmpty()
        val home = Path.of(System.getProperty("user.home"))
        val paths = (System.getenv("PATH") ?: "").split(File.pathSeparator)
            .filter { it.isNotBlank() }.map { Path.of(it) } + listOf(
                Path.of("/opt/homebrew/bin"),
                Path.of("/usr/local/bin"),
                home.resolve(".cargo/bin"),
                home.resolve(".local/bin"),
            )
        // Local folders come first, nearest first, so a project's own tool wins over one on
        // `PATH`.
        return (local + paths).map { it.resolve(name) }.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }
}
