/*
 * Builds formatter settings for Kotlin and Java from a chosen style plus an EditorConfigStyle.
 * Editorconfig numbers are used only when they fall within fixed ranges: indent 1..16 and line
 * length 40..400. Kotlin yields a KtfmtStyle with null for anything unusable. Java starts from the
 * JDT Java Conventions map and overrides the tab character, tab size, indentation and line split.
 */
package com.altatix.formatter

import com.altatix.client.request.LanguageFormat
import com.altatix.formatter.ktfmt.KtfmtStyle
import org.eclipse.jdt.core.JavaCore
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants

object BuiltInStyles {
    fun kotlin(style: String, editorConfig: EditorConfigStyle): KtfmtStyle {
        // An absent or out-of-range value becomes null, so indent_size 20 is passed on as null.
        val indent = editorConfig.indentSize?.takeIf { it in 1..16 }
        val maxWidth = editorConfig.maxLineLength?.takeIf { it in 40..400 }
        return KtfmtStyle(style, indent, maxWidth)
    }

    fun java(choice: LanguageFormat, editorConfig: EditorConfigStyle): Map<String, String> {
        val settings = DefaultCodeFormatterConstants.getJavaConventionsSettings()
        JavaCore.setComplianceOptions("25", settings)
        // Editorconfig settings take precedence over the LanguageFormat choice.
        val useTabs = editorConfig.tabs ?: choice.tabs
        // Falls back to the choice when the value is unset or out of range, so indent_size 0 uses
        // choice.indentSize.
        val indent = editorConfig.indentSize?.takeIf { it in 1..16 } ?: choice.indentSize
        settings[DefaultCodeFormatterConstants.FORMATTER_TAB_CHAR] = if (useTabs) JavaCore.TAB else JavaCore.SPACE
        // The editorconfig tab width only applies when indenting with tabs; otherwise it follows the indent size.
        settings[DefaultCodeFormatterConstants.FORMATTER_TAB_SIZE] = (editorConfig.tabWidth?.takeIf { useTabs && it in 1..16 } ?: indent).toString()
        settings[DefaultCodeFormatterConstants.FORMATTER_INDENTATION_SIZE] = indent.toString()
        // When the value is absent or outside 40..400, the line split keeps its Java Conventions
        // default.
        editorConfig.maxLineLength?.takeIf { it in 40..400 }?.let {
            settings[DefaultCodeFormatterConstants.FORMATTER_LINE_SPLIT] = it.toString()
        }
        return settings
    }
}
