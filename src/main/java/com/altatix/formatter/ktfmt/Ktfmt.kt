/*
 * Formats Kotlin text by calling ktfmt through reflection on the class loader from KtfmtSource. A
 * style name picks one of ktfmt's base options, and their fields are copied with any requested
 * width and indent. The copy then goes to ktfmt's static format method. A null loader raises
 * UnsupportedFormat, and a failure inside ktfmt becomes IllegalArgumentException.
 */
package com.altatix.formatter.ktfmt

import com.altatix.formatter.UnsupportedFormat
import java.lang.reflect.InvocationTargetException

/**
 * ktfmt, loaded from the managed installation and called through reflection. Reflection keeps ktfmt optional: when it has not been installed, the Kotlin formatting call explains that it must be first.
 */
class Ktfmt(private val source: KtfmtSource) {
    fun format(style: KtfmtStyle, text: String): String {
        val loader = source.loader() ?: throw UnsupportedFormat(MISSING)
        val formatter = loader.loadClass("com.facebook.ktfmt.format.Formatter")
        val options = loader.loadClass("com.facebook.ktfmt.format.FormattingOptions")
        val strategy = loader.loadClass("com.facebook.ktfmt.format.TrailingCommaManagementStrategy")
        // Any style other than "google" or "meta", including an unknown name, falls back to the
        // kotlinlang base.
        val base = formatter.getField(
            when (style.style) {
                "google" -> "GOOGLE_FORMAT"
                "meta" -> "META_FORMAT"
                else -> "KOTLINLANG_FORMAT"
            }
        ).get(null)
        fun read(name: String): Any = options.getMethod(name).invoke(base)
        val blockIndent = read("getBlockIndent") as Int
        val continuationIndent = read("getContinuationIndent") as Int
        // These parameter types must match the copy signature exactly, or getMethod throws
        // NoSuchMethodException. With a base block indent of 2 and continuation of 4, a requested
        // indent of 4 gives a continuation of 8, and integer division truncates.
        val copy = options.getMethod(
            "copy", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            strategy, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        )
        // A requested indent scales the continuation indent by the style's own ratio of the two.
        val customized = copy.invoke(
            base,
            style.maxWidth ?: read("getMaxWidth"),
            style.indent ?: blockIndent,
            style.indent?.let { it * continuationIndent / blockIndent } ?: continuationIndent,
            read("getTrailingCommaManagementStrategy"),
            false,
            read("getPreserveLambdaBreaks"),
            read("getDebuggingPrintOpsAfterFormatting"),
        )
        try {
            // A null receiver treats format as static. Reflection wraps anything ktfmt throws in
            // InvocationTargetException.
            return formatter.getMethod("format", options, String::class.java).invoke(null, customized, text) as String
        } catch (error: InvocationTargetException) {
            throw IllegalArgumentException(
                error.targetException.message ?: "Kotlin syntax could not be formatted. Fix syntax errors and try again."
            )
        }
    }

    companion object {
        const val MISSING = "Kotlin formatting needs ktfmt: install it in Settings › Languages."
    }
}
