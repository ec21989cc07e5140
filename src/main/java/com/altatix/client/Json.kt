/*
 * Holds one Jackson mapper with Kotlin support, shared by all client JSON.
 */
package com.altatix.client

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** The JSON form of the client's requests and responses; Kotlin defaults fill absent fields. */
object Json {
    val mapper = jacksonObjectMapper()
}
