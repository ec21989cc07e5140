package com.altatix.formatter.ktfmt

import java.net.URLClassLoader
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/** [KtfmtSource] that loads the managed installation's jar once and keeps it loaded. */
class InstalledKtfmt(private val install: KtfmtInstall) : KtfmtSource {
    /** The formatter classes of the installed jar, loaded once. A ktfmt upgrade replaces the jar,
     *  so a change in the installed jar's location is treated as a new formatter. */
    private val loaded = AtomicReference<Pair<Path, ClassLoader>?>(null)

    /**
     * Returns null while nothing is installed, which Ktfmt turns into its install-first message.
     */
    override fun loader(): ClassLoader? {
        if (!install.installed()) return null
        val jar = install.jar
        // A cached loader is reused only while the jar path matches, so a new version gets fresh
        // classes.
        loaded.get()?.takeIf { it.first == jar }?.let { return it.second }
        val fresh: ClassLoader =
            URLClassLoader("ktfmt", arrayOf(jar.toUri().toURL()), InstalledKtfmt::class.java.classLoader)
        return if (loaded.compareAndSet(loaded.get(), jar to fresh)) fresh else loaded.get()!!.second
    }
}
