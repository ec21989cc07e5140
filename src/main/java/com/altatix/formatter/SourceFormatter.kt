package com.altatix.formatter

import java.nio.file.Path

/** A tool that rewrites one file's text. */
interface SourceFormatter {
    /**
     * Formats [text], the contents of the file at [path] under [root].
     */
    suspend fun format(root: Path, path: String, text: String): String
}
