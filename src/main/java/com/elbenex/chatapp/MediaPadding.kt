package com.elbenex.chatapp

/**
 * Padding medija: veličina se zaokružuje na fiksne stupnjeve (buckete).
 *
 * Format: [4 bajta len, big-endian][podaci][nule do bucketa]. Bucket je najmanji koji je >= 4+len;
 * iznad najvećeg bucketa veličina ostaje 4+len.
 */
object MediaPadding {

    // 64 KiB -> 100 MiB
    private val BUCKETS = longArrayOf(
        65_536L, 131_072L, 262_144L, 524_288L,
        1_048_576L, 2_097_152L, 4_194_304L, 8_388_608L,
        16_777_216L, 33_554_432L, 67_108_864L, 104_857_600L
    )

    fun pad(data: ByteArray): ByteArray {
        // Four bytes for the length prefix, so 65,532 bytes of data still fit the 64 KiB bucket.
        val want = data.size + 4
        // Above the largest bucket no padding is added; e.g. 200 MB data gives a size of 200 MB +
        // 4.
        val target = (BUCKETS.firstOrNull { it >= want } ?: want.toLong()).toInt()
        val out = ByteArray(target)
        // Big-endian length prefix, read back by unpad.
        out[0] = (data.size ushr 24).toByte()
        out[1] = (data.size ushr 16).toByte()
        out[2] = (data.size ushr 8).toByte()
        out[3] = data.size.toByte()
        System.arraycopy(data, 0, out, 4, data.size)
        // preostala nula-ispuna je pad.
        return out
    }

    fun unpad(padded: ByteArray): ByteArray {
        require(padded.size >= 4) { "padded data too short" }
        val len = ((padded[0].toInt() and 0xFF) shl 24) or
            ((padded[1].toInt() and 0xFF) shl 16) or
            ((padded[2].toInt() and 0xFF) shl 8) or
            (padded[3].toInt() and 0xFF)
        // Rejects a negative or oversized length, so copyOfRange cannot go past the array.
        require(len >= 0 && len <= padded.size - 4) { "invalid length prefix" }
        // Trailing zero bytes past len are dropped.
        return padded.copyOfRange(4, 4 + len)
    }
}
