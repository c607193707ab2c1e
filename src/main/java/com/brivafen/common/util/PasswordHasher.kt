package com.brivafen.common.util

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Salted PBKDF2 hashes for the parent lock, stored as "pbkdf2$<iterations>$<salt>$<hash>". */
object PasswordHasher {

    // Both callers run on the main thread, so the cost is kept to a short pause on a phone.
    private const val ITERATIONS = 100_000
    private const val KEY_BITS = 256

    fun hash(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoder = Base64.getEncoder()
        val key = derive(password, salt, ITERATIONS, KEY_BITS)
        return "pbkdf2\$$ITERATIONS\$${encoder.encodeToString(salt)}\$${encoder.encodeToString(key)}"
    }

    /** False for a null or malformed [hash]: no stored lock never unlocks. */
    fun verify(password: String, hash: String?): Boolean {
        val parts = hash?.split('$') ?: return false
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        return runCatching {
            val decoder = Base64.getDecoder()
            val salt = decoder.decode(parts[2])
            val expected = decoder.decode(parts[3])
            // Constant-time comparison, so timing reveals nothing about the stored hash.
            MessageDigest.isEqual(derive(password, salt, parts[1].toInt(), expected.size * 8), expected)
        }.getOrDefault(false)
    }

    private fun derive(password: String, salt: ByteArray, iterations: Int, bits: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, bits))
            .encoded
}
