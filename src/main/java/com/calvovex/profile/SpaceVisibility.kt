package com.calvovex.profile

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import com.calvovex.LockRule
import com.calvovex.Space

/**
 * Visible-app lifecycle of Second Space.
 *
 * CLOSED: every managed and launchable app (except [NEVER_HIDE]) is hidden.
 *
 * OPEN: managed apps are unhidden, and a periodic watch closes the space
 * again once the screen has gone off and the device is unlocked afterwards.
 */
object SpaceVisibility {

    private const val PREFS = "space_visibility"
    private const val KEY_OPEN = "open"
    private const val KEY_MANAGED = "managed"
    private const val KEY_SAW_OFF = "saw_screen_off"

    // Huawei/Honor theme managers: kept hidden on Huawei devices even when
    // the space is open.
    val HUAWEI_THEMES = setOf(
        "com.huawei.android.thememanager", "com.hihonor.android.thememanager")

    // Never hidden; close unhides them if they were hidden before.
    private val NEVER_HIDE = setOf("com.android.thememanager", "com.samsung.android.themestore")
    private const val TAG = "SecondSpace"

    // Left out of the app listing on Huawei devices: the theme managers and
    // the HarmonyOS keyboard.
    private val ROM_IGNORED = HUAWEI_THEMES + "com.huawei.ohos.inputmethod"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isOpen(context: Context) = prefs(context).getBoolean(KEY_OPEN, false)

    // Managed packages that open() leaves hidden.
    private val alwaysHidden: Set<String>
        get() = if (Space.isHuawei()) HUAWEI_THEMES else emptySet()

    /**
     * Closes the space: hides every managed or launchable app except this
     * one and [NEVER_HIDE], and reports how many were hidden.
     */
    fun close(context: Context): String {
        val dpm = Space.dpm(context)
        val admin = Space.admin(context)
        val launcher = context.getSystemService(LauncherApps::class.java)!!
        val luser = Process.myUserHandle()
        val launchable = launcher.getActivityList(null, luser)
            .map { it.componentName.packageName }
            .filter { it != context.packageName }
            .toSet()
        // Packages tracked earlier stay managed.
        val stale = prefs(context).getStringSet(KEY_MANAGED, emptySet())!!
        // Previously tracked packages are kept because a package hidden by an earlier close is no
        // longer returned as launchable.
        val pkgs = stale + launchable
        // Un-hide protected packages that are currently hidden.
        for (p in pkgs) if (p in NEVER_HIDE) runCatching {
            if (dpm.isApplicationHidden(admin, p)) dpm.setApplicationHidden(admin, p, false)
        }
        // Hide the rest; a package counts as failed if it is not hidden
        // afterwards or the call throws.
        val targets = pkgs - NEVER_HIDE
        val failed = targets.filter { target ->
            !runCatching {
                // A package that is already hidden counts as done without another call. Otherwise
                // the result of setApplicationHidden decides success.
                dpm.isApplicationHidden(admin, target) || dpm.setApplicationHidden(admin, target, true)
            }.getOrDefault(false)
        }
        // The set that is stored includes NEVER_HIDE packages. open() unhides them too, which
        // changes nothing because they are visible.
        prefs(context).edit()
            .putStringSet(KEY_MANAGED, pkgs)
            .putBoolean(KEY_OPEN, false).apply()
        cancelWatch(context)
        return "closed: hidden ${targets.size - failed.size}/${targets.size}" +
            (if (failed.isEmpty()) "" else " failed=$failed")
    }

    /** Unhides the managed apps; packages whose unhide threw are reported. */
    fun open(context: Context): String {
        val managed = prefs(context).getStringSet(KEY_MANAGED, emptySet())!!
        // One failed unhide does not stop the rest. On Huawei, the theme managers stay hidden.
        val stillHidden = (managed - alwaysHidden).filter { target ->
            runCatching { unhide(context, target) }.isFailure
        }
        // Clears any earlier screen-off mark, so a screen-off that happened before opening cannot
        // close the space at the next unlocked tick.
        prefs(context).edit().putBoolean(KEY_OPEN, true).remove(KEY_SAW_OFF).apply()
        // setAndAllowWhileIdle is one-shot, so each call arms exactly one check.
        scheduleWatch(context)
        return if (stillHidden.isEmpty()) "opened"
               else "opened (unhide failed: $stillHidden)"
    }

    /** Unhides (tracked for close) and launches one app. */
    fun launch(context: Context, pkg: String): String {
        // Unhides first, because a hidden package is treated as not installed and would have no
        // launch intent. If no intent is found, the package stays unhidden and tracked.
        unhide(context, pkg)
        val intent = context.packageManager.getLaunchIntentForPackage(pkg)
            ?: return "ERROR launch: $pkg has no launcher activity"
        context.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        return "launched $pkg"
    }

    /** Unhides one package and tracks it, so close hides it again. */
    fun unhide(context: Context, pkg: String) {
        val dpm = Space.dpm(context)
        val admin = Space.admin(context)
        if (dpm.isApplicationHidden(admin, pkg))
            dpm.setApplicationHidden(admin, pkg, false)
        track(context, pkg)
    }

    /** Adds a package to the managed set, so close hides it again. */
    fun track(context: Context, pkg: String) {
        val p = prefs(context)
        // Builds a new set instead of changing the one SharedPreferences returned, which must not
        // be modified.
        val set = p.getStringSet(KEY_MANAGED, emptySet())!! + pkg
        p.edit().putStringSet(KEY_MANAGED, set).apply()
    }

    /**
     * Lists the managed and launchable apps of the space as parallel lists
     * (pkgs, labels, removable), with each app's icon as a PNG extra
     * "icon_<pkg>". "removable" = not a system app. Hides nothing.
     */
    fun listApps(context: Context): android.content.Intent {
        val pm = context.packageManager
        val launcher = context.getSystemService(LauncherApps::class.java)!!
        val managed = prefs(context).getStringSet(KEY_MANAGED, emptySet())!!
        val apps = (managed +
            launcher.getActivityList(null, Process.myUserHandle()).map { it.componentName.packageName })
        // The Play Store is listed only when Google Play Services are present.
        val hasGms = runCatching {
            pm.getApplicationInfo("com.google.android.gms", 0); true }.getOrDefault(false)
        val pkgs = ArrayList<String>()
        val labels = ArrayList<String>()
        val removable = ArrayList<String>()
        val icons = android.content.Intent()
        // Sorting gives a stable order. pkgs and labels are index-aligned; removable holds only
        // the non-system subset.
        for (pkg in apps.sorted()) {
            if (pkg == context.packageName) continue
            val info = runCatching {
                // MATCH_UNINSTALLED_PACKAGES lets hidden packages still resolve. The
                // FLAG_INSTALLED check below then drops packages that are not installed for this
                // user.
                pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES) }.getOrNull() ?: continue
            // Skip packages not installed for this user.
            if (info.flags and ApplicationInfo.FLAG_INSTALLED == 0) continue
            if (pkg == "com.android.vending" && !hasGms) continue
            if (Space.isHuawei() && pkg in ROM_IGNORED) continue
            // Skip apps that have nothing to launch.
            if (pm.getLaunchIntentForPackage(pkg) == null) continue
            pkgs.add(pkg)
            labels.add(info.loadLabel(pm).toString())
            if (info.flags and ApplicationInfo.FLAG_SYSTEM == 0) removable.add(pkg)
            // A failed icon render drops only the icon, not the app.
            runCatching { icons.putExtra("icon_$pkg", iconPng(info.loadIcon(pm))) }
        }
        return icons.putStringArrayListExtra("pkgs", pkgs)
            .putStringArrayListExtra("labels", labels)
            .putStringArrayListExtra("removable", removable)
            .putExtra("result", "listed ${pkgs.size}")
    }

    private fun iconPng(d: android.graphics.drawable.Drawable): ByteArray {
        // Every icon is drawn at 128×128 whatever its intrinsic size.
        val size = 128
        val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, size, size)
        d.draw(android.graphics.Canvas(bmp))
        val out = java.io.ByteArrayOutputStream()
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    private const val WATCH_INTERVAL_MS = 60_000L

    /**
     * Schedules the next watch check [WATCH_INTERVAL_MS] from now, allowed
     * while idle; [SpaceWatchReceiver] receives it.
     */
    internal fun scheduleWatch(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Elapsed realtime ignores wall-clock changes and keeps counting during sleep.
        val at = SystemClock.elapsedRealtime() + WATCH_INTERVAL_MS
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, watchIntent(context))
    }

    private fun cancelWatch(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java)?.cancel(watchIntent(ctx))
    }

    /**
     * The same request code and intent are used by schedule and cancel, so cancel matches the
     * pending alarm. FLAG_UPDATE_CURRENT reuses it.
     */
    private fun watchIntent(ctx: Context) = PendingIntent.getBroadcast(
        ctx, 7, Intent(ctx, SpaceWatchReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * True when the space should now close: the screen was seen off and the
     * device is now interactive and unlocked, with no call in progress and
     * no keep-open window active. A screen-off tick only records that the
     * screen went off.
     */
    internal fun shouldAutoClose(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java)
        // If PowerManager is missing, the device counts as interactive, so no screen-off is
        // recorded.
        val interactive = pm?.isInteractive ?: true
        val locked = context.getSystemService(KeyguardManager::class.java)
            ?.isKeyguardLocked ?: false
        // Nothing is closed during a call or communication session.
        val audio = context.getSystemService(AudioManager::class.java)?.mode ?: AudioManager.MODE_NORMAL
        val inSession = audio == AudioManager.MODE_IN_CALL ||
            audio == AudioManager.MODE_IN_COMMUNICATION
        val p = prefs(context)
        // Returns before the screen-off check, so a screen-off during a call is not recorded.
        if (inSession) return false
        if (!interactive) { p.edit().putBoolean(KEY_SAW_OFF, true).apply(); return false }
        if (locked) return false
        // Screen is on and unlocked: close only if the screen was seen off
        // since the space opened.
        if (!p.getBoolean(KEY_SAW_OFF, false)) return false
        // The mark is cleared before the keep-open check. An unlock inside that window uses up the
        // screen-off, so a later close needs another screen-off.
        p.edit().remove(KEY_SAW_OFF).apply()
        if (LockRule.keepOpenNow(context)) { log("unlocked in keep-open window: stays open"); return false }
        return true
    }

    internal fun log(msg: String) = android.util.Log.i(TAG, msg)
}
