/*
 * Converts between byte arrays and hex strings, using two characters for each byte.
 */
package com.velbetro.timemaster.common

fun bytesToHex(bytes: ByteArray?): String? {
    if (bytes == null) {
        return null
    }

    val hex = StringBuilder(2 * bytes.size)
    for (byte in bytes) {
        // Masking after the shift removes the sign bits that toInt carries. Byte -1 gives 15 here,
        // so its pair is "FF".
        hex.append("0123456789ABCDEF"[byte.toInt() shr 4 and 0x0F])
        hex.append("0123456789ABCDEF"[byte.toInt() and 0x0F])
    }
    return hex.toString()
}

private fun hexCharToValue(char: Char): Byte {
    if (char in '0'..'9') {
        return (char - '0').toByte()
    }

    if (char in 'a'..'f') {
        return (char - 'a' + 10).toByte()
    }

    if (char in 'A'..'F') {
        return (char - 'A' + 10).toByte()
    }

    throw NumberFormatException("Wrong hex number: $char")
}

/**
 * An odd trailing character is ignored. Each pair becomes high*16+low: "A5" gives 165, which is
 * stored as byte -91. A non-hex character is logged and its NumberFormatException is rethrown.
 */
fun hexToBytes(hexStr: String): ByteArray {
    val byteArray = ByteArray(hexStr.length / 2)
    try {
        for (i in byteArray.indices) {
            val high: Char = hexStr[i * 2]
            val low: Char = hexStr[i * 2 + 1]
            byteArray[i] = (hexCharToValue(high) * 16 + hexCharToValue(low)).toByte()
        }
    } catch (e: Exception) {
        Logger.logError("ByteArray", "hexToByte str:$hexStr")
        throw e
    }
    return byteArray
}
