/*
 * Reports background work: begin hands back a Running handle, and its ending methods default to
 * no-ops so a notifier overrides only the outcomes it shows.
 */
package com.altatix.notification

/** Background work shown to the user while it runs. */
data class Work(val id: String, val title: String, val folder: String, val cancellable: Boolean = false)

/** Shows work to the user. The editor hands in its own; [NONE] shows nothing. */
interface Notifier {
    fun begin(work: Work): Running

    /** Work that has begun; it ends with one of these calls. */
    interface Running {
        fun done(summary: String) {}
        fun failed(reason: String) {}
        fun cancelled() {}
    }

    companion object {
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work) = object : Running {}
        }
    }
}

/**
 * Blank messages count as missing too, so an empty or all-space message gives fallback.
 */
object FailureReason {
    /** The error's own message, or [fallback] when it has none. */
    fun of(error: Throwable, fallback: String): String = error.message?.takeIf { it.isNotBlank() } ?: fallback
}
