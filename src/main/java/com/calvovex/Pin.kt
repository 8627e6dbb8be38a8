package com.calvovex

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PIN storage and verification.
 *
 * - The PIN is NEVER stored in plaintext. It's hashed with a per-PIN random salt using PBKDF2
 *   (120k iterations), so brute-forcing it offline costs real time even if storage is read.
 */
object Pin {
    private const val PREFS = "pin"

    fun isSet(ctx: Context, store: String = PREFS): Boolean = prefs(ctx, store).contains("hash")

    /**
     * Stores a salted PBKDF2 hash of [pin] (never plaintext).
     */
    fun set(ctx: Context, pin: String, store: String = PREFS) {
        // A fresh salt on every set, so the same PIN stores a different hash each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Salt and hash go in one edit so they are always replaced together.
        prefs(ctx, store).edit()
            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", hash(pin, salt))
            .apply()
    }

    fun clear(ctx: Context) {
        // Clears only the default "pin" store; stores named through the store parameter are
        // untouched.
        prefs(ctx).edit().clear().apply()
    }

    /**
     * True if [pin] matches the stored hash; false when no salt is stored.
     */
    fun check(ctx: Context, pin: String, store: String = PREFS): Boolean {
        val p = prefs(ctx, store)
        val saltB64 = p.getString("salt", null)
            ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        // If no hash is stored, null never equals the computed string, so this returns false.
        return hash(pin, salt) == p.getString("hash", null)

    }

    /** PBKDF2-HMAC-SHA256 -> Base64(no-wrap). */
    private fun hash(pin: String, salt: ByteArray): String {
        // The iteration count and 256-bit length must match those used for stored hashes, or
        // existing PINs stop verifying. 32 bytes encode to 44 Base64 characters.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun prefs(ctx: Context, store: String = PREFS): SharedPreferences =
        ctx.getSharedPreferences(store, Context.MODE_PRIVATE)
}
