/*
 * Reports the stored formatter settings together with each language's id, label, file extensions,
 * selectable formatter options and the tools behind those options.
 */
package com.altatix.client.response

import com.altatix.client.request.FormatterSettings

data class FormatterStatus(val settings: FormatterSettings, val languages: List<FormatterLanguageStatus>)

data class FormatterLanguageStatus(
    val id: String,
    val label: String,
    val extensions: List<String>,
    val options: List<String>,
    val tools: List<FormatterToolStatus>,
)

/** A formatter tool and the choice ([source]) that uses it; [path] is null when it was not found. */
data class FormatterToolStatus(val name: String, val source: String, val builtIn: Boolean, val path: String?)
