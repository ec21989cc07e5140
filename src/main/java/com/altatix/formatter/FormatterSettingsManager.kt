/*
 * Builds a per-language report of which formatter tools can be found, and checks formatter choices
 * before they are stored. `status` reads the settings from the store and resolves the project
 * folder. On the IO dispatcher it then walks every `FormatterLanguage`, listing its built-in tool,
 * its own tool and any custom command, each with the located path or null. `save` validates
 * through `checked`, writes through the store, then calls `status` again so the caller sees what
 * was stored.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatterSettings
import com.altatix.client.request.LanguageFormat
import com.altatix.client.response.FormatterLanguageStatus
import com.altatix.client.response.FormatterStatus
import com.altatix.client.response.FormatterToolStatus
import com.altatix.formatter.ktfmt.KtfmtInstall
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Reads, validates and saves formatter choices through the settings store. */
class FormatterSettingsManager @JvmOverloads constructor(
  private val root: () -> Path?,
  private val store: FormatterSettingsStore,
  private val ktfmt: KtfmtInstall,
  private val tools: FormatterTools = FormatterTools(),
) {
  /** Current settings and the formatter tools found for each language. */
  suspend fun status(): FormatterStatus {
    val settings = store.get()
    // `root` may return null, and that null folder is passed to every `tools.find` call.
    val folder = root()?.toAbsolutePath()?.normalize()
    // `runInterruptible` moves `ktfmt.installed()` and the tool lookups off the caller's thread,
    // and cancelling the coroutine interrupts that blocking work.
    val languages = runInterruptible(Dispatchers.IO) {
      FormatterLanguage.entries.map { language ->
        val setting = settings.languages[language.id]
        // A blank or whitespace-only command becomes empty, so no custom entry is listed for it.
        val custom = setting?.command?.trim().orEmpty()
        val found = buildList {
          when (language) {
            FormatterLanguage.KOTLIN -> add(
              FormatterToolStatus(
                "ktfmt",
                "kotlinlang",
                false,
                ktfmt.jar.takeIf { ktfmt.installed() }?.toString(),
              ),
            )
            FormatterLanguage.JAVA -> add(FormatterToolStatus("Eclipse JDT", "eclipse", true, null))
            else -> {}
          }
          language.tool?.let {
            // For Java the source is the tool's own name, while every other language labels it
            // "default".
            val source = if (language == FormatterLanguage.JAVA) it else "default"
            add(FormatterToolStatus(it, source, false, tools.find(it, folder)?.toString()))
          }
          if (custom.isNotEmpty()) {
            add(FormatterToolStatus(custom, "custom", false, tools.find(custom, folder)?.toString()))
          }
        }
        FormatterLanguageStatus(
          id = language.id,
          label = language.label,
          extensions = language.extensions,
          options = language.options,
          tools = found,
        )
      }
    }
    return FormatterStatus(settings, languages)
  }

  /** Validates and stores the settings, then returns the new status. */
  suspend fun save(settings: FormatterSettings): FormatterStatus {
    store.save(checked(settings))
    return status()
  }

  /**
   * Each rule throws a `FormattingException` with code 400 at the first bad entry, so one invalid
   * language stops the whole save.
   */
  private fun checked(settings: FormatterSettings): FormatterSettings {
    val clean = settings.languages.mapValues { (id, choice) ->
      val language = FormatterLanguage.byId(id) ?: throw FormattingException(400, "Unknown formatter language: $id.")
      // "default" is accepted for any language, even when it is not among that language's options.
      if (choice.formatter !in language.options && choice.formatter != "default") {
        throw FormattingException(
          400,
          "${language.label} has no formatter called ${choice.formatter}. Choose one of ${language.options.joinToString()}.",
        )
      }
      // For example, an indent of 0 or 17 is rejected.
      if (choice.indentSize !in 1..16) {
        throw FormattingException(400, "Indent size is 1 to 16.")
      }
      // Arguments containing a NUL character are rejected along with oversized ones.
      if (choice.args.size > 64 || choice.args.any { it.length > 4_000 || '\u0000' in it }) {
        throw FormattingException(400, "Too many or too long formatter arguments.")
      }
      val command = choice.command.trim()
      if (choice.formatter == "custom" && command.isEmpty()) {
        throw FormattingException(400, "Name the ${language.label} formatter's executable.")
      }
      // A command with a path separator must be absolute, so "/usr/bin/fmt" is kept and "bin/fmt"
      // is rejected; a bare name is kept for lookup on PATH.
      if ('/' in command || '\\' in command) {
        if (Path.of(command).isAbsolute) {
          choice.copy(command = command)
        } else {
          throw FormattingException(400, "Give the formatter's full path, or a name on PATH.")
        }
      } else {
        choice.copy(command = command)
      }
    }
    // Entries equal to a fresh `LanguageFormat()` are dropped, so only languages that differ from
    // the defaults are stored.
    return settings.copy(languages = clean.filterValues { it != LanguageFormat() })
  }
}
