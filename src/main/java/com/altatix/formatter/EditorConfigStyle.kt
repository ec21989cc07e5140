/*
 * Resolves the editorconfig properties for one file under a root directory using ec4j. The result
 * holds four nullable fields, where null means the property is unset. Each read builds a new
 * uncached service, queries the file, and maps indent_style, indent_size, tab_width and
 * max_line_length. Any exception along the way yields NONE, whose fields are all null.
 */
package com.altatix.formatter

import java.nio.file.Path
import org.ec4j.core.Cache
import org.ec4j.core.EditorConfigLoader
import org.ec4j.core.PropertyTypeRegistry
import org.ec4j.core.Resource
import org.ec4j.core.ResourcePath
import org.ec4j.core.ResourcePropertiesService
import org.ec4j.core.model.PropertyType
import org.ec4j.core.model.Version

data class EditorConfigStyle(
    val tabs: Boolean? = null,
    val indentSize: Int? = null,
    val tabWidth: Int? = null,
    val maxLineLength: Int? = null
) {
    companion object {
        val NONE = EditorConfigStyle()

        /**
         * The path is resolved against root, so it is expected to be relative to that directory.
         */
        fun read(root: Path, path: String): EditorConfigStyle = runCatching {
            // No cache is used, so the editorconfig files are read again on every call.
            val service = ResourcePropertiesService.builder()
                .cache(Cache.Caches.none())
                .rootDirectory(ResourcePath.ResourcePaths.ofPath(root, Charsets.UTF_8))
                // The default registry does not type max_line_length, so it would come back a String.
                .loader(EditorConfigLoader.of(Version.CURRENT, PropertyTypeRegistry.builder().defaults().type(PropertyType.max_line_length).build()))
                .build()
            val properties = service.queryProperties(Resource.Resources.ofPath(root.resolve(path), Charsets.UTF_8))
            val style = properties.getValue(PropertyType.indent_style, null, false)
            val width = properties.getValue(PropertyType.tab_width, null, false)
            // tabs is true only for indent_style tab, false for space, and null when unset.
            // Without indent_size, tab_width fills in, so tab_width=8 alone gives indentSize 8 and
            // tabWidth 8.
            EditorConfigStyle(
                tabs = style?.let { it == PropertyType.IndentStyleValue.tab },
                indentSize = properties.getValue(PropertyType.indent_size, null, false) ?: width,
                tabWidth = width,
                maxLineLength = properties.getValue(PropertyType.max_line_length, null, false)
            )
        }.getOrDefault(NONE)
    }
}
