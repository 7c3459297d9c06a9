/*
 * Reads a whole file into memory and returns it as standard Base64 text.
 */
package org.nortador.sharedui.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

fun File.readAsBase64(): String {
    this.inputStream().use { fis ->
        ByteArrayOutputStream().use { bos ->
            val buffer = ByteArray(1024)
            var read: Int
            // read returns -1 at end of stream, and only the bytes actually read are copied.
            while (fis.read(buffer).also { read = it } != -1) {
                bos.write(buffer, 0, read)
            }
            // The full file content is held in memory before it is encoded.
            return Base64.getEncoder().encodeToString(bos.toByteArray())
        }
    }
}
