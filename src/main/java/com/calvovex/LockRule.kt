package com.calvovex

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.util.Calendar

/**
 * The keep-open schedule: a daily window given in minutes since midnight. The window may
 * span midnight (start > end). Pure logic, easy to verify.
 */
object LockRule {
    private const val PREFS = "lock_rule"
    private const val DEFAULT_START = 22 * 60 // 22:00
    private const val DEFAULT_END = 7 * 60    // 07:00

    class Rule(val enabled: Boolean, val startMin: Int, val endMin: Int)

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(c: Context) = Rule(
        prefs(c).getBoolean("enabled", false),
        prefs(c).getInt("start", DEFAULT_START),
        prefs(c).getInt("end", DEFAULT_END),
    )

    fun save(c: Context, r: Rule) {
        prefs(c).edit().putBoolean("enabled", r.enabled)
            .putInt("start", r.startMin).putInt("end", r.endMin).apply()
    }

    /**
     * 0..1439 covers 00:00 to 23:59. Equal start and end are rejected because they would describe
     * a zero-length window.
     */
    fun isValid(r: Rule) =
        r.startMin in 0..1439 && r.endMin in 0..1439 && r.startMin != r.endMin

    /** true while "now" is inside an enabled, valid keep-open window. */
    fun keepOpenNow(c: Context): Boolean {
        val r = get(c)
        if (!r.enabled || !isValid(r)) return false
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // The end is exclusive. With 22:00 to 07:00 (1320 to 420), 23:30 (1410) and 06:59 (419)
        // are inside, while 07:00 (420) is not.
        return if (r.startMin < r.endMin) now in r.startMin until r.endMin
        else (now >= r.startMin || now < r.endMin) // wraps midnight
    }

    /**
     * For example, 1320 gives "22:00".
     */
    fun format(min: Int) = "%02d:%02d".format(min / 60, min % 60)

    private const val EXTRA_ENABLED = "lock_enabled"
    private const val EXTRA_START = "lock_start"
    private const val EXTRA_END = "lock_end"

    /** Writes [r] into the extras of [i]. */
    fun putExtras(i: Intent, r: Rule): Intent = i
        .putExtra(EXTRA_ENABLED, r.enabled)
        .putExtra(EXTRA_START, r.startMin)
        .putExtra(EXTRA_END, r.endMin)

    /** Read + validate + save a rule from the intent. Returns a human-readable result. */
    fun saveFromIntent(c: Context, i: Intent): String {
        // Missing extras fall back to a disabled rule with the default window.
        val r = Rule(
            i.getBooleanExtra(EXTRA_ENABLED, false),
            i.getIntExtra(EXTRA_START, DEFAULT_START),
            i.getIntExtra(EXTRA_END, DEFAULT_END),
        )
        // A disabled rule is saved even with out-of-range times; keepOpenNow ignores it while
        // disabled.
        if (r.enabled && !isValid(r)) return "ERROR bad lock rule"
        save(c, r)
        return "lock rule saved"
    }
}
