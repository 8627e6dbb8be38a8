/*
 * Keeps the chosen launcher disguise in the "disguise" preferences and applies it by enabling one
 * activity-alias from ALIASES and disabling the rest. set also passes the mode and optional code
 * to Account.syncDisguise. The speed-test unlock code is not stored as typed. saveSpeedCode keeps
 * a random 16-byte salt, the SHA-256 of salt plus code, and the code length. matchSpeedCode uses
 * that length to cut the tail of the tapped input and compares its hash.
 */
package com.calvovex

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 偽裝模式：以 activity-alias 組件切換啟動器圖示（none = HidMe、calc = 計算機、speed = 測速），
 * 並保存測速偽裝的啟動碼哈希。
 */
object Disguise {
    const val NONE = "none"          // HidMe 入口
    const val CALC = "calc"
    const val SPEED = "speed"         // 測速偽裝
    /**
     * Every mode accepted by set must be a key here, since set looks its alias up with getValue.
     */
    private val ALIASES = mapOf(
        NONE to "com.calvovex.LauncherHidMe",
        CALC to "com.calvovex.LauncherCalc",
        SPEED to "com.calvovex.LauncherSpeed",
    )

    private fun prefs(context: Context) = context.getSharedPreferences("disguise", Context.MODE_PRIVATE)
    /**
     * An unset preference reads as NONE, so the !! cannot fail on a missing key.
     */
    fun get(context: Context): String = prefs(context).getString("mode", NONE)!!
    fun isOn(context: Context): Boolean = get(context) != NONE

    /** mode: none | calc | speed；同步至 Account，並只啟用該模式對應的 activity-alias */
    fun set(context: Context, mode: String, speedCode: String? = null) {
        prefs(context).edit().putString("mode", mode).apply()
        Account.syncDisguise(context, mode, speedCode, true)
        val pm = context.packageManager
        // An unknown mode throws here, after the preference write and Account sync above have
        // already run.
        val keep = ALIASES.getValue(mode)
        // The kept alias is enabled before the others are disabled, and DONT_KILL_APP keeps the
        // running process alive across each change.
        pm.setComponentEnabledSetting(ComponentName(context.packageName, keep), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        (ALIASES.values - keep).forEach {
            pm.setComponentEnabledSetting(ComponentName(context.packageName, it), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
    }

    fun appLabel(context: Context): String = when (get(context)) {
        CALC -> context.getString(R.string.calc_name)
        SPEED -> context.getString(R.string.speed_name)
        else -> "HidMe"
    }

    /**
     * SPEED opens SpeedTestActivity, and every other mode, NONE included, opens
     * CalculatorActivity.
     */
    fun activity(context: Context): Class<*> = if (get(context) == SPEED) SpeedTestActivity::class.java else CalculatorActivity::class.java

    // --- 測速偽裝啟動碼：salt+SHA-256 存哈希與長度 ---
    fun saveSpeedCode(context: Context, code: String) {
        // A fresh salt on each save makes the same code produce a different stored hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs(context).edit()
            .putString("speed_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("speed_hash", hash(code, salt))
            .putInt("speed_len", code.length)
            .apply()
    }

    /** 若 taps 的結尾符合啟動碼（比對哈希），回傳該啟動碼；否則 null */
    fun matchSpeedCode(context: Context, taps: CharSequence): String? {
        val prefs = prefs(context)
        val len = prefs.getInt("speed_len", 0)
        // A length of 0 means no code was saved. Input shorter than the code cannot match.
        if (len == 0 || taps.length < len) return null
        val salt = prefs.getString("speed_salt", null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return null
        // With a saved length of 4 and taps "12345678", the suffix is "5678".
        val suffix = taps.subSequence(taps.length - len, taps.length).toString()
        return if (hash(suffix, salt) == prefs.getString("speed_hash", null)) suffix else null
    }

    /**
     * The digest covers the salt bytes first, then the code's bytes, and is stored Base64-encoded
     * without line breaks so it compares directly with the saved string.
     */
    private fun hash(code: String, salt: ByteArray): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(code.toByteArray()), Base64.NO_WRAP)
}
