package com.altatix.formatter

/** The requested formatting tool cannot be used in this environment. */
class UnsupportedFormat(message: String) : Exception(message)
