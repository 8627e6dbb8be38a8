/*
 * Installs one app from one or more APK files as a single PackageInstaller session, requests
 * uninstalls, lists installed packages and reports the status recorded for each package. install
 * and uninstall hand the system a broadcast PendingIntent that targets InstallResultReceiver,
 * record "installing" or "uninstalling" and return a summary right away. The receiver later
 * overwrites that entry through setStatus, so the shared preferences file acts as the shared state
 * between the two. status reads that file back, and statusName turns installer result codes into
 * the strings stored there.
 */
package com.calvovex.profile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.util.Log
import java.io.File
import java.io.FileInputStream

/**
 * Installs, uninstalls and lists cloned apps through the PackageInstaller API
 * and keeps a per-package status in shared preferences.
 */
object Cloner {

    private const val TAG = "SecondSpace"
    private const val PREFS = "clone_status"

    /** Optional live listener; when set, install results are handed to it. */
    @Volatile var listener: ((pkg: String, status: Int, message: String?, confirmIntent: Intent?) -> Unit)? = null

    /**
     * Install every APK path for [pkg] as one session and return a short summary.
     */
    fun install(context: Context, pkg: String, apkPaths: List<String>): String {
        // A failed require throws IllegalArgumentException before any session exists, so nothing
        // has to be cleaned up. The first path is treated as the base APK.
        require(apkPaths.isNotEmpty()) { "no APK paths" }
        val apks = apkPaths.map { File(it) }
        for (a in apks) require(a.canRead()) { "cannot read ${a.path}" }

        // Sanity check the BASE APK's package name before committing.
        val base = context.packageManager.getPackageArchiveInfo(apks.first().path, 0)
            ?: error("base APK could not be parsed")
        // A mismatch here stops the install before the installer is touched.
        require(base.packageName == pkg) { "APK is ${base.packageName}, expected $pkg" }

        // Unhide the package first; failures are ignored.
        runCatching { SpaceVisibility.unhide(context, pkg) }

        val installer = context.packageManager.packageInstaller

        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        params.setAppPackageName(pkg)

        // Ask for an install without user action; the framework may still demand
        // confirmation, which arrives as STATUS_PENDING_USER_ACTION.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)

        // From here on the session exists, and it must be either committed or abandoned.
        val sessionId = installer.createSession(params)
        // This becomes true only after the use block finishes without throwing. Any failure while
        // writing or committing therefore abandons the session, while a committed session is left
        // alone.
        var sessionOpened = false
        try {
            installer.openSession(sessionId).use { session ->
                for ((i, file) in apks.withIndex()) {
                    // Entry names must be unique within a session. The index gives part0.apk,
                    // part1.apk and so on.
                    val name = "part$i.apk"
                    FileInputStream(file).use { input ->
                        session.openWrite(name, 0, file.length()).use { out ->
                            input.copyTo(out, 65536)
                            // Flushes the written bytes to disk before the stream closes and the
                            // session is committed.
                            session.fsync(out)
                        }
                    }
                }
                val intent = Intent(context, InstallResultReceiver::class.java)
                    .putExtra("pkg", pkg)
                // Using sessionId as the request code keeps each session's PendingIntent separate.
                // If two sessions shared one request code, FLAG_UPDATE_CURRENT would replace the
                // first one's pkg extra. FLAG_MUTABLE lets the installer add its status extras.
                val pi = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                session.commit(pi.intentSender)
            }
            sessionOpened = true
        } finally {
            if (!sessionOpened) {
                runCatching { installer.abandonSession(sessionId) }
            }
        }
        // This status is only provisional. InstallResultReceiver replaces it when the result
        // broadcast arrives.
        setStatus(context, pkg, "installing")
        // Sizes are whole kilobytes from integer division. For example, 1,536,000 bytes in total
        // gives 1500 KB.
        return "committed session $sessionId for $pkg (${apks.size} APK, ${apks.sumOf { it.length() }/1024} KB)"
    }

    /**
     * Works like install's result path: the extra "uninstall" tells the receiver to record
     * "removed" on success.
     */
    fun uninstall(context: Context, pkg: String): String {
        val intent = Intent(context, InstallResultReceiver::class.java)
            .putExtra("pkg", pkg)
            .putExtra("uninstall", true)
        val pi = PendingIntent.getBroadcast(
            context,
            pkg.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val installer = context.packageManager.packageInstaller
        installer.uninstall(pkg, pi.intentSender)
        setStatus(context, pkg, "uninstalling")
        return "uninstall requested for $pkg"
    }

    /**
     * Returns entries of the form "package=longVersionCode" joined by ";".
     */
    fun versions(context: Context): String {
        val list = context.packageManager.getInstalledPackages(
            PackageManager.MATCH_UNINSTALLED_PACKAGES)
        return list.filter { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_INSTALLED != 0 }
            .filter { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM == 0 }
            .filter { it.packageName != context.packageName }
            .joinToString(";") { "${it.packageName}=${it.longVersionCode}" }
    }

    /**
     * Lists every stored package status as "package=status" joined by ";". It is empty when
     * nothing has been recorded.
     */
    fun status(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return sp.all.entries.joinToString(";") { "${it.key}=${it.value}" }
    }

    /**
     * Internal so that InstallResultReceiver can record results. apply() writes to disk
     * asynchronously.
     */
    internal fun setStatus(context: Context, pkg: String, status: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(pkg, status).apply()
        Log.i(TAG, "clone status $pkg -> $status")
    }
}

/**
 * Produces the status string stored for a result code. A null message appears as "null", so
 * STATUS_FAILURE_STORAGE with message "x" gives "storage: x".
 */
fun statusName(status: Int, message: String?): String = when (status) {
    PackageInstaller.STATUS_SUCCESS -> "installed"
    PackageInstaller.STATUS_PENDING_USER_ACTION -> "waiting_user_confirmation"
    PackageInstaller.STATUS_FAILURE_ABORTED -> "cancelled"
    PackageInstaller.STATUS_FAILURE_BLOCKED -> "blocked: $message"
    PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflict: $message"
    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "incompatible: $message"
    PackageInstaller.STATUS_FAILURE_INVALID -> "invalid: $message"
    PackageInstaller.STATUS_FAILURE_STORAGE -> "storage: $message"
    else -> "failed($status): $message"
}
