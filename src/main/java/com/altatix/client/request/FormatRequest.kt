package com.altatix.client.request

/**
 * A file, or with [folder] every project file under [path] ("" is the whole project). [text] is
 * an unsaved editor buffer to format instead of the file; [excluded] files are skipped.
 */
data class FormatRequest(
    val path: String,
    val folder: Boolean = false,
    val text: String? = null,
    val excluded: List<String> = emptyList(),
)
