/*
 * Encodes text as UTF-8; each of the 32 digest bytes gives two hex digits, so results are 64
 * characters.
 */
package util

import java.security.MessageDigest

object DigestUtils {
    // SHA-256 as lower-case hex
    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
