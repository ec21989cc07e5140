/*
 * Tests the formatting manager end to end with the built-in Java formatter on a temporary project.
 * It covers formatting on disk and then finding nothing left to change, returning buffers without
 * writing, refusing to save over a concurrent edit, folder runs with exclusions and sorted
 * results, request limits, and editorconfig styles reaching the formatter.
 */
package com.altatix.formatter

import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import com.altatix.client.request.LanguageFormat
import com.altatix.client.response.FormatFileResult
import com.altatix.codewriter.CodeWriter
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.eclipse.jdt.core.JavaCore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FormattingManagerTest {
    @TempDir
    lateinit var root: Path

    // A module import and a statement before super() are Java 25; the switch takes record patterns.
    private val java = """
        import module java.base;
        class A extends Object { record P(int x, int y){}
        A(int v){ if(v<0) throw new IllegalArgumentException(); super(); }
        int f(Object o){ return switch(o){ case P(int x, int y) -> x+y; default -> 0; }; } }
    """.trimIndent()

    @Test
    fun `a Java file is formatted on disk once, then left unchanged`() = runBlocking {
        val file = root.write("src/A.java", java)
        val manager = formatting(root)
        // The first run rewrites the file and reports formatted; the second sees its own output
        // and reports unchanged, so the formatter's output must be stable.
        assertEquals(listOf(FormatFileResult("src/A.java", "formatted")), manager.format(FormatRequest("src/A.java")).files)
        val formatted = Files.readString(file)
        // Java 25 syntax must survive: the record pattern case gets spaces around +, and super()
        // stays a statement after the guard.
        assertTrue("        case P(int x, int y) -> x + y;" in formatted, formatted)
        assertTrue("        super();" in formatted, formatted)
        assertEquals(listOf(FormatFileResult("src/A.java", "unchanged")), manager.format(FormatRequest("src/A.java")).files)

        root.write("src/B.java", "class B { void f( { }")
        // Broken Java is reported as a failed result rather than thrown out of format.
        val broken = manager.format(FormatRequest("src/B.java")).files.single()
        assertEquals("failed", broken.status)
        assertTrue(broken.message!!.startsWith("Java syntax could not be formatted"))
        // The Java compliance option is 25 even with default settings and no editorconfig, which
        // the source above needs.
        assertEquals("25", BuiltInStyles.java(LanguageFormat(), EditorConfigStyle.NONE)[JavaCore.COMPILER_COMPLIANCE])
    }

    @Test
    fun `an editor buffer is formatted and returned without touching the disk`() = runBlocking {
        val file = root.write("A.java", "class A {}\n")
        val response = formatting(root).format(FormatRequest("A.java", text = "class A { int x=1; }"))
        assertEquals("class A {\n    int x = 1;\n}", response.text)
        assertEquals("class A {}\n", Files.readString(file))
    }

    @Test
    fun `a file changed on disk while it was formatted is not saved`() = runBlocking {
        val file = root.write("A.java", "class A {}")
        // This formatter writes to the file during formatting, like a user typing meanwhile, so
        // the version read before formatting no longer matches at save.
        val racing = object : SourceFormatter {
            override suspend fun format(root: Path, path: String, text: String): String {
                Files.writeString(file, "class A { int typed; }")
                return "class A {\n}\n"
            }
        }
        val result = FormattingManager({ root }, { emptyList() }, CodeWriter(), Notifier.NONE, racing)
            .format(FormatRequest("A.java")).files.single()
        assertEquals("failed", result.status)
        assertTrue("changed on disk" in result.message!!)
        assertEquals("class A { int typed; }", Files.readString(file))
    }

    @Test
    fun `a folder gives a sorted result per file and its summary reaches the notifier`() = runBlocking {
        // Of the five files, Open.java is excluded, notes.txt has no formatter, tool.py has python
        // turned off, and other/C.java shows that folder "" covers every folder.
        listOf("b/A.java", "a/Open.java", "a/notes.txt", "a/tool.py").forEach { root.write(it, "class A { }") }
        root.write("other/C.java", "class C { }")
        val summaries = mutableListOf<String>()
        val notifier = object : Notifier {
            override fun begin(work: Work) = object : Notifier.Running {
                override fun done(summary: String) { summaries += summary }
            }
        }
        val off = FormatterSettings(mapOf("python" to LanguageFormat(formatter = "off")))
        val response = formatting(root, off, notifier).format(FormatRequest("", folder = true, excluded = listOf("a/Open.java")))
        // Results are ordered by path, and every file gets an entry, skipped ones included.
        assertEquals(
            listOf("a/Open.java" to "skipped", "a/notes.txt" to "skipped", "a/tool.py" to "skipped", "b/A.java" to "formatted", "other/C.java" to "formatted"),
            response.files.map { it.path to it.status },
        )
        assertEquals("Python formatting is off in Settings › Formatter.", response.files[2].message)
        // done runs once for the whole folder request, with counts over all five results.
        assertEquals(listOf("2 formatted, 0 unchanged, 3 skipped, 0 failed"), summaries)
        assertEquals(listOf("b/A.java"), formatting(root).format(FormatRequest("b", folder = true)).files.map { it.path })
    }

    @Test
    fun `requests outside the project, too large or overtaken by another folder are refused`() = runBlocking {
        val manager = formatting(root)
        for (path in listOf("../A.java", "/etc/hosts", "lib:java/A.java")) {
            assertEquals(400, assertThrows<FormattingException> { manager.format(FormatRequest(path)) }.status)
        }
        val unused = object : SourceFormatter {
            override suspend fun format(root: Path, path: String, text: String) = error("not reached")
        }
        // 5001 listed files, indices 0 through 5000, exceed the folder limit and give 413 before
        // the formatter is ever called.
        val many = FormattingManager({ root }, { (0..5000).map { "$it.java" } }, CodeWriter(), Notifier.NONE, unused)
        assertEquals(413, assertThrows<FormattingException> { many.format(FormatRequest("", folder = true)) }.status)

        listOf("A.java", "B.java").forEach { root.write(it, "class A { }") }
        var asked = 0
        // The folder supplier returns root for its first two calls and a different path
        // afterwards, so the project moving during the run is answered with 409.
        val moving = formatting(root, folder = { if (asked++ < 2) root else root.resolve("elsewhere") })
        assertEquals(409, assertThrows<FormattingException> { moving.format(FormatRequest("", folder = true)) }.status)
    }

    @Test
    fun `editorconfig indent and max line length reach the Java formatter`() = runBlocking {
        // Only the [*.java] section applies to A.java: indent 2 and a 40-column limit force the
        // call to wrap, and the wrapped argument sits 4 columns past the call, two indent steps.
        root.write(".editorconfig", "root = true\n[*.java]\nindent_size = 2\nmax_line_length = 40\n[*.kt]\nindent_style = tab\ntab_width = 8\n")
        val response = formatting(root).format(FormatRequest("A.java", text = "class A { void f() { call(firstArgument, secondArgument, third); } }"))
        assertEquals("class A {\n  void f() {\n    call(firstArgument, secondArgument,\n        third);\n  }\n}", response.text)
        // For a .kt file the [*.kt] section applies: indent_style tab sets tabs, and with no
        // indent_size the indent size follows tab_width 8.
        assertEquals(EditorConfigStyle(tabs = true, indentSize = 8, tabWidth = 8), EditorConfigStyle.read(root, "src/B.kt"))
    }
}
