package com.altatix.client.response

/** A result per file, and the formatted buffer when the request carried one. */
data class FormatResponse(val files: List<FormatFileResult>, val text: String?)

/** [status] is formatted, unchanged, skipped or failed; [message] says why for the last two. */
data class FormatFileResult(val path: String, val status: String, val message: String? = null)
