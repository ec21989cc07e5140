/*
 * Lists the supported languages, each with an id, a label, its file extensions and an external
 * tool name. Kotlin is the only entry without a tool name. Lookups map an extension or an id to an
 * entry. Each entry also supplies its style option names and the arguments for its tool. In those
 * arguments, "-" and the stdin flags read content from standard input, while the file path lets
 * the tool infer language and configuration.
 */
package com.altatix.formatter

import java.nio.file.Path

enum class FormatterLanguage(
    val id: String,
    val label: String,
    val extensions: List<String>,
    val tool: String?
) {
    KOTLIN("kotlin", "Kotlin", listOf("kt", "kts"), null),
    JAVA("java", "Java", listOf("java"), "google-java-format"),
    WEB("web", "TypeScript, JavaScript, JSON, CSS, HTML, YAML, Markdown", listOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs", "json", "jsonc", "css", "scss", "html", "htm", "vue", "yaml", "yml", "md", "graphql"), "prettier"),
    PYTHON("python", "Python", listOf("py", "pyi"), "ruff"),
    GO("go", "Go", listOf("go"), "gofmt"),
    RUST("rust", "Rust", listOf("rs"), "rustfmt"),
    SWIFT("swift", "Swift", listOf("swift"), "swift-format"),
    C("c", "C, C++, Objective-C, C#", listOf("c", "h", "cpp", "cc", "cxx", "hpp", "m", "mm", "cs"), "clang-format");

    /**
     * Kotlin and Java list named styles. Every other language gets default, custom or off, and
     * every list ends with "off".
     */
    val options: List<String> get() = when (this) {
        KOTLIN -> listOf("kotlinlang", "google", "meta", "off")
        JAVA -> listOf("eclipse", "google-java-format", "off")
        else -> listOf("default", "custom", "off")
    }

    /**
     * Kotlin and Go take no arguments. gofmt reads standard input when none are given.
     */
    fun toolArgs(file: Path): List<String> = when (this) {
        KOTLIN -> emptyList()
        JAVA -> listOf("-")
        WEB -> listOf("--stdin-filepath", file.toString())
        PYTHON -> listOf("format", "--stdin-filename", file.toString(), "-")
        GO -> emptyList()
        RUST -> listOf("--emit", "stdout")
        SWIFT -> listOf("format")
        C -> listOf("--assume-filename=$file")
    }

    companion object {
        /**
         * The extension is lowercased and given without a dot, so "KT" finds KOTLIN. Unknown
         * extensions return null, and no extension appears in two entries.
         */
        fun of(extension: String) = entries.firstOrNull { extension.lowercase() in it.extensions }

        /**
         * Matching is exact and case-sensitive, and an unknown id returns null.
         */
        fun byId(id: String) = entries.firstOrNull { it.id == id }
    }
}
