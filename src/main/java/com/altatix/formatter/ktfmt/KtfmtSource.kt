package com.altatix.formatter.ktfmt

/** How a ktfmt jar becomes loadable. */
interface KtfmtSource {
  /** The loader that can see ktfmt's own classes, or null when there is none. */
  fun loader(): ClassLoader?
}
