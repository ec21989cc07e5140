package com.altatix.formatter

/** A formatting request that reached a definite answer and the answer was no. */
class FormattingException(val status: Int, override val message: String) : RuntimeException(message)
