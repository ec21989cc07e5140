/*
 * Keeps formatter settings in a JSON file, with an in-memory cache in front of it. `get` returns
 * the cached value, or else loads the file once. `save` writes a temp file beside the target and
 * atomically moves it into place before updating the cache.
 */
package com.altatix.formatter

import com.altatix.client.Json
import com.altatix.client.request.FormatterSettings
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Atomically persists formatter settings to a file and caches them in memory. */
class FormatterSettingsStore(private val file: Path) {
  private val current = AtomicReference<FormatterSettings?>(null)

  suspend fun get(): FormatterSettings {
    current.get()?.let { return it }
    val loaded = runInterruptible(Dispatchers.IO) {
      // A missing file, a read error or bad JSON all yield default `FormatterSettings`.
      runCatching {
        if (Files.isRegularFile(file)) {
          Json.mapper.readValue(Files.readString(file), FormatterSettings::class.java)
        } else {
          null
        }
      }.getOrNull() ?: FormatterSettings()
    }
    // If another `get` or `save` filled the cache first, that value stays cached.
    current.compareAndSet(null, loaded)
    return loaded
  }

  suspend fun save(settings: FormatterSettings): FormatterSettings {
    // `NonCancellable` lets the write and the move finish even after the caller is cancelled.
    withContext(NonCancellable + Dispatchers.IO) {
      Files.createDirectories(file.parent)
      // The temp file sits in the same directory, which keeps `ATOMIC_MOVE` on one file system.
      val temp = Files.createTempFile(file.parent, "formatter-", ".tmp")
      try {
        Files.writeString(temp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(settings))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      } finally {
        // After a successful move the temp file no longer exists, so this only removes leftovers
        // from a failure.
        Files.deleteIfExists(temp)
      }
    }
    // The cache changes only after the file write has succeeded.
    current.set(settings)
    return settings
  }
}
