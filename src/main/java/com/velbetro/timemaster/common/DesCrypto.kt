/*
 * Encrypts and decrypts strings with DES and carries the ciphertext as hex text through the hex
 * helpers. Each call builds a DES key from the key string, runs the cipher once, and returns null
 * if the key or the cipher step fails. decryptWithDefaultKey passes a key built from a fixed hex
 * constant to decrypt.
 */
package com.velbetro.timemaster.common

import java.nio.charset.Charset
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

private val defaultKey: String by lazy {
    String(hexToBytes("72c516a08aa61"), Charsets.UTF_8)
}

/**
 * The result is the uppercase hex of the ciphertext; decrypt accepts hex in either case.
 */
fun encrypt(keyStr: String, rawContent: String): String? {
    val desKey: Key = createDesKey(keyStr) ?: return null
    try {
        val cipher = Cipher.getInstance("DES")
        cipher.init(Cipher.ENCRYPT_MODE, desKey)
        val content1 = rawContent.toByteArray(Charset.forName("UTF8"))
        return bytesToHex(cipher.doFinal(content1))
    } catch (e: Exception) {
        Logger.logException("FanSecurity", "Failed to encrypt", e)
        return null
    }
}

fun decrypt(keyStr: String, encryptedContent: String): String? {
    val desKey: Key = createDesKey(keyStr) ?: return null
    return try {
        val cipher = Cipher.getInstance("DES")
        cipher.init(Cipher.DECRYPT_MODE, desKey)
        // The hex is decoded first, so a malformed string fails inside the try block and yields
        // null.
        val content = cipher.doFinal(hexToBytes(encryptedContent))
        String(content, Charset.forName("UTF8"))
    } catch (e: Exception) {
        Logger.logException("FanSecurity", "Failed to decrypt", e)
        null
    }
}

fun decryptWithDefaultKey(encryptedStr: String): String? {
    return decrypt(defaultKey, encryptedStr)
}

/**
 * A null key gives null. A short key is padded with '0' characters, so "abc" becomes "abc"
 * followed by thirteen zeros. A longer key is cut to its first 16 characters. DESKeySpec reads
 * only the first 8 bytes of the UTF-8 data that results.
 */
private fun createDesKey(key: String?): Key? {
    var key = key ?: return null
    try {
        // Right-pad with "0" or cut to exactly 16 characters
        if (key.length < 16) {
            val zeros = StringBuilder()
            var i = 0
            while (i < 16 - key.length) {
                zeros.append("0")
                i++
            }
            key += zeros.toString()
        } else {
            key = key.substring(0, 16)
        }

        val keyData = key.toByteArray()
        val keySpec = DESKeySpec(keyData)
        val keyFactory = SecretKeyFactory.getInstance("DES")
        return keyFactory.generateSecret(keySpec)
    } catch (e: Exception) {
    }

    return null
}
