package com.altatix.formatter.ktfmt

/** A ktfmt style name with optional indent and maximum width overrides. */
data class KtfmtStyle(
  val style: String,
  val indent: Int? = null,
  val maxWidth: Int? = null,
)
