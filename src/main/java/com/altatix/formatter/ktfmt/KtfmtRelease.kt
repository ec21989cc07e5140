package com.altatix.formatter.ktfmt

import java.util.Properties

// The ktfmt release this build formats with, read from the one file that
// carries it: `ktfmt-release.properties`.
data class KtfmtRelease(
  val version: String,
  val sha256: String,
  val bytes: Long,
) {
  val path: String
    get() = "com/facebook/ktfmt/$version/ktfmt-$version-with-dependencies.jar"

  companion object {
    /** The pinned release this build names. Fails loudly if the resource is missing or incomplete. */
    fun pinned(): KtfmtRelease {
      val properties = Properties()
      // The relative name is resolved against this class's package directory.
      val stream =
        KtfmtRelease::class.java.getResourceAsStream("ktfmt-release.properties")
          ?: error("This build names no ktfmt release: ktfmt-release.properties is missing.")
      stream.use { properties.load(it) }
      // A missing key gives null, which fails on the non-null fields; a non-numeric bytes value
      // throws NumberFormatException.
      return KtfmtRelease(
        version = properties.getProperty("version"),
        sha256 = properties.getProperty("sha256"),
        bytes = properties.getProperty("bytes").toLong(),
      )
    }
  }
}
