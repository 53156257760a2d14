/*
 * Null-tolerant String helpers: a case-insensitive substring test and a URL-encoding property.
 */
package com.cynera.secure.helper.extensions

import java.net.URLEncoder
import java.nio.charset.Charset

fun String?.containsCaseInsensitive(other: String?): Boolean {
    // Two nulls count as a match, and one null never does.
    return if (this == null && other == null) true
    else this != null && other != null && this.toLowerCase().contains(other.toLowerCase())
}

val String?.urlEncoded: String
    get() {
        return if (Charset.isSupported("UTF-8"))
            URLEncoder.encode(this ?: "", "UTF-8")
        else
            URLEncoder.encode(this ?: "")
    }
