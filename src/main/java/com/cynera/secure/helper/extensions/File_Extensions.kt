/*
 * Copies a stream into a file and closes both the stream and the file afterwards.
 */
package com.cynera.secure.helper.extensions

import java.io.File
import java.io.InputStream

fun InputStream.copyTo(file: File) {
    use { input ->
        file.outputStream().use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}
