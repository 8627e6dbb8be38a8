package com.calvovex.profile

import android.content.Context
import com.calvovex.Pin
import com.calvovex.R

/**
 * Second Space's PIN. Wrapper over [com.calvovex.Pin] that adds a
 * failed-attempt throttle and the disguise code. Error replies are
 * resource-backed sentences.
 */
object SpacePin {

    private const val FREE_ATTEMPTS = 5
    private const val BASE_LOCKOUT_MS = 30_000L
    private const val MAX_LOCKOUT_MS = 60L * 60_000L
    private const val PREFS = "pin_throttle"
    private const val DISGUISE_STORE = "disguise_code"

    fun isSet(context: Context) = Pin.isSet(context)

    /** Sets the initial space PIN. Refuses if one is already set. */
    fun setInitial(context: Context, pin: String): String {
        // Refuses to overwrite an existing PIN, so replacing one has to go through change(), which
        // verifies the current PIN first.
        if (Pin.isSet(context)) return "ERROR ${context.getString(R.string.pin_already_set)}"
        if (pin.length !in 4..12 || !pin.all { it.isDigit() })
            return "ERROR ${context.getString(R.string.pin_format)}"
        Pin.set(context, pin)
        return "pin set"
    }

    /** Changes the space PIN, verifying the current one first. */
    fun change(context: Context, current: String, new: String): String {
        verify(context, current)?.let { return it }
        if (new.length !in 4..12 || !new.all { it.isDigit() })
            return "ERROR ${context.getString(R.string.pin_format)}"
        Pin.set(context, new)
        return "pin changed"
    }

    /**
     * Sets the disguise code, a second code accepted by [verifyUnlock].
     * Setting it requires the space PIN.
     */
    fun setDisguiseCode(context: Context, pin: String, code: String): String {
        verify(context, pin)?.let { return it }
        // The disguise code is 4 to 8 characters, each a digit from 1 to 6.
        if (code.length !in 4..8 || !code.all { it in '1'..'6' })
            return "ERROR ${context.getString(R.string.pin_format)}"
        Pin.set(context, code, DISGUISE_STORE)
        return "disguise code set"
    }

    /**
     * Verifies an unlock attempt: the disguise code, or else the space PIN.
     * Null = accepted; a reply string otherwise. During a lockout the disguise code is not
     * tried, and [verify] refuses.
     */
    fun verifyUnlock(context: Context, pin: String): String? {
        val lockUntil = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("lock_until", 0L)
        if (Pin.isSet(context, DISGUISE_STORE) && System.currentTimeMillis() >= lockUntil) {
            // Only input made entirely of the digits 1 to 6 can be the
            // disguise code; anything else is checked as the space PIN.
            if (pin.all { it in '1'..'6' } && Pin.check(context, pin, DISGUISE_STORE)) {
                // Accepted: reset the failure counter and any lockout.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("fails", 0).putLong("lock_until", 0).apply()
                return null
            }
        }
        return verify(context, pin)
    }

    /** Verifies the PIN; counts failures and applies throttle + lockout. */
    fun verify(context: Context, pin: String): String? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()

        // The lockout is checked before the PIN is compared. During a lockout even the right PIN
        // is refused, and tries are not counted.
        val lockUntil = p.getLong("lock_until", 0L)
        if (now < lockUntil) {
            // Rounds up so the wait never shows as 0. For example, 1500 ms left gives 1 + 1 = 2
            // seconds.
            val left = ((lockUntil - now) / 1000 + 1).toInt()
            return "ERROR ${context.getString(R.string.pin_too_many, left)}"
        }
        if (!Pin.isSet(context)) return "ERROR UNSET"

        if (Pin.check(context, pin)) {
            p.edit().putInt("fails", 0).putLong("lock_until", 0).apply()
            return null
        }

        val fails = p.getInt("fails", 0) + 1
        val edit = p.edit().putInt("fails", fails)
        if (fails >= FREE_ATTEMPTS) {
            // Lockout doubles with each further failure, capped.
            val extra = fails - FREE_ATTEMPTS
            // For example, fail 5 waits 30 s, fail 6 waits 60 s, and fail 11 waits 30000 shl 6 =
            // 32 min. Fail 12 would be 64 min, which is capped at 60. Limiting the shift to 10
            // keeps the value far below Long overflow.
            val backoff = (BASE_LOCKOUT_MS shl extra.coerceAtMost(10))
                .coerceAtMost(MAX_LOCKOUT_MS)
            edit.putLong("lock_until", now + backoff).apply()
            return "ERROR ${context.getString(R.string.pin_wrong_wait, (backoff / 1000).toInt())}"
        } else {
            edit.apply()
            // For example, the first failure reports 5 - 1 = 4 tries left.
            return "ERROR ${context.getString(R.string.pin_wrong_left, FREE_ATTEMPTS - fails)}"
        }
    }
}
