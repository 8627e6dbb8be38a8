package com.calvovex

import android.content.Context

/**
 * STAND-IN for the account service, which cannot be had here (no server). One local account,
 * always signed in and unpaid: a 7-day trial starts at the first check, and after it [isExpired]
 * is true. There is no update service, so [mustUpdate] is false. The sync calls send nothing and
 * keep no PIN.
 */
object Account {
    private const val TRIAL_MS = 7L * 24 * 60 * 60 * 1000

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun isLoggedIn(ctx: Context) = true

    fun mustUpdate(ctx: Context) = false

    fun isExpired(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        val start = prefs(ctx).getLong("trial_start", 0L)
        if (start == 0L) prefs(ctx).edit().putLong("trial_start", now).apply()
        return start != 0L && now - start >= TRIAL_MS
    }

    fun syncPin(ctx: Context, pin: String, byUser: Boolean) {}

    fun syncDisguise(ctx: Context, mode: String, code: String?, byUser: Boolean) {}
}
