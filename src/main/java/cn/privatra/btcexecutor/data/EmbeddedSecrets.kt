/*
 * Rebuilds a secret string at runtime: liveApiSecret hands a stored hex blob and a seed to
 * decodeXorHex, which hex-decodes the blob, XORs it with SHA-256 blocks and reads the result as
 * UTF-8.
 */
package cn.privatra.btcexecutor.data

import java.security.MessageDigest

object EmbeddedSecrets {
    fun liveApiSecret(): String =
        decodeXorHex(
            blobHex = "9f441557261767e633bc12ed22681a6231588d60beeb741176e99bfad330bab13fabe13fef815491d75af397ffc68ccdc1ae1b6eabd81c2206e2f07b9b070621",
            seed = "YOUR_SECRET_SEED",
        )

    // XORs the blob with a keystream built from SHA-256("seed:block:length") blocks.
    private fun decodeXorHex(blobHex: String, seed: String): String {
        // A blank blob or seed returns an empty string and no decoding happens.
        if (blobHex.isBlank() || seed.isBlank()) return ""
        val source = hexToBytes(blobHex)
        val out = ByteArray(source.size)
        var cursor = 0
        var block = 0
        while (cursor < source.size) {
            // The byte count is part of the hashed text, so one seed gives different keystreams
            // for blobs of different lengths.
            val digest = sha256("$seed:$block:${source.size}")
            for (byte in digest) {
                // Each digest is 32 bytes, so a 40-byte blob uses block 0 fully and only 8 bytes
                // of block 1.
                if (cursor >= source.size) break
                out[cursor] = (source[cursor].toInt() xor byte.toInt()).toByte()
                cursor += 1
            }
            block += 1
        }
        // Bytes that are not valid UTF-8 turn into replacement characters rather than throwing.
        return String(out, Charsets.UTF_8)
    }

    private fun hexToBytes(value: String): ByteArray {
        // Odd length throws IllegalArgumentException; a non-hex pair makes toInt(16) throw
        // NumberFormatException.
        require(value.length % 2 == 0) { "invalid hex length" }
        return ByteArray(value.length / 2) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    private fun sha256(value: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8))
    }
}
