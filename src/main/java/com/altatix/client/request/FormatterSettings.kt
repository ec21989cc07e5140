package com.altatix.client.request

/** Formatter choices by language id; a language that is absent uses [LanguageFormat]'s defaults. */
data class FormatterSettings(
    val languages: Map<String, LanguageFormat> = emptyMap(),
    val editorConfig: Boolean = true,
)

/** One language's formatter choice; [command] and [args] are used only by "custom". */
data class LanguageFormat(
    val formatter: String = "default",
    val indentSize: Int = 4,
    val tabs: Boolean = false,
    val command: String = "",
    val args: List<String> = emptyList(),
)
