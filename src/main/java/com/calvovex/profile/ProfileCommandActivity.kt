package com.calvovex.profile

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.util.Log
import com.calvovex.DebugLog
import com.calvovex.Lang
import com.calvovex.LockRule
import com.calvovex.ProfileSetup
import com.calvovex.R
import com.calvovex.Space

/**
 * Runs inside the profile. Each launch handles one "cmd" extra, which defaults to "ping", and
 * replies through setResult with a "result" string before finishing.
 */
class ProfileCommandActivity : Activity() {

    private val dpm: DevicePolicyManager get() = Space.dpm(this)
    private val admin: ComponentName get() = Space.admin(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cmd = intent.getStringExtra("cmd") ?: "ping"
        Lang.applyTo(this, intent.getStringExtra(Lang.EXTRA_LOCALE))
        // Gate: commands that enumerate or touch the space's apps are refused
        // unless the space is open. Fail fast, before any work.
        if (cmd in SESSION_REQUIRED && !SpaceVisibility.isOpen(this)) {
            Log.i("SecondSpace", "command $cmd refused: locked")
            // A refusal still uses RESULT_OK. Callers must read the "result" text, not the result
            // code.
            setResult(RESULT_OK, Intent().putExtra("result", "ERROR LOCKED"))
            finish()
            return
        }
        if (cmd == "clone") { runClone(); return }
        if (cmd == "uninstall") { runUninstall(); return }
        // unlock checks the PIN, pin_set stores the first one. On success the space
        // opens and the visible-app list is returned; an "ERROR ..." reply is passed on.
        if (cmd == "unlock" || cmd == "pin_set") {
            val opened: Intent = if (cmd == "unlock") {
                // verifyUnlock returns null when the PIN matches and reply text otherwise. If
                // listApps throws, the space stays open and the reply is a bare "opened" with no
                // app list.
                SpacePin.verifyUnlock(this, pin())?.let { Intent().putExtra("result", it) }
                    ?: run { SpaceVisibility.open(this); (runCatching { SpaceVisibility.listApps(this) }.getOrElse { Intent() }).putExtra("result", "opened") }
            } else {
                // Only a reply starting with "ERROR" counts as a failure here. Any other reply
                // from setInitial opens the space.
                SpacePin.setInitial(this, pin()).takeIf { it.startsWith("ERROR") }?.let { Intent().putExtra("result", it) }
                    ?: run { SpaceVisibility.open(this); (runCatching { SpaceVisibility.listApps(this) }.getOrElse { Intent() }).putExtra("result", "opened") }
            }
            // Diagnostic: log the reply we are about to send (plus any carried pkgs list) so a dropped/empty list is visible.
            val res = opened.getStringExtra("result")
            val pkgs = opened.getStringArrayListExtra("pkgs")
            // This measures the parceled size of the extras for the log line only. The Parcel is
            // recycled right after dataSize, so it is not reused.
            val p = android.os.Parcel.obtain(); val b = opened.extras; if (b != null) p.writeBundle(b)
            val sz = p.dataSize(); p.recycle()
            DebugLog.i(this, "command $cmd -> " + res?.take(40) + " pkgs=" + pkgs + " bytes=" + sz)
            setResult(RESULT_OK, opened); finish(); return
        }
        // noop: just finish without a result.
        if (cmd == "noop") { finish(); return }
        // list replies with the visible-app list Intent itself.
        if (cmd == "list") {
            // A failure becomes an Intent carrying only "ERROR list: ..." with no "pkgs" extra.
            val r = runCatching { SpaceVisibility.listApps(this) }
                .getOrElse { Intent().putExtra("result", "ERROR list: $it") }
            DebugLog.i(this, "command list -> ${r.getStringExtra("result")} pkgs=${r.getStringArrayListExtra("pkgs")}")
            setResult(RESULT_OK, r); finish(); return
        }
        // Any throw from a command becomes "ERROR <cmd>: <exception>", so the caller always gets a
        // reply.
        val result = runCatching { handle(cmd) }
            .getOrElse { "ERROR $cmd: $it" }
        // unlock and pin_set have already returned above. Here this masks wipe, pin_change and
        // disguise_code.
        val shown = if (cmd in PIN_COMMANDS) "(pin command) ${result.take(40)}" else result
        Log.i("SecondSpace", "command $cmd -> $shown")
        // set_lock stays alive: SET_NEW_PASSWORD runs on top of us and the reply
        // is sent from onActivityResult.
        if (cmd == "set_lock") return
        setResult(RESULT_OK, Intent().putExtra("result", result))
        finish()
    }

    private fun handle(cmd: String): String = when (cmd) {
        "ping" -> ping()
        "set_lock" -> {
            // The reply for this comes from onActivityResult under REQ_SET_LOCK.
            startActivityForResult(Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), REQ_SET_LOCK)
            "started ACTION_SET_NEW_PASSWORD in profile"
        }
        "lock_soft" ->
            if (dpm.isUsingUnifiedPassword(admin))
                "REFUSED: profile uses the device screen lock (unified); lockNow would lock the whole phone"
            else { dpm.lockNow(); "lockNow() issued (keys kept)" }
        "lock_now" ->
            if (dpm.isUsingUnifiedPassword(admin))
                "REFUSED: profile uses the device screen lock (unified); lockNow would lock the whole phone"
            else { dpm.lockNow(DevicePolicyManager.FLAG_EVICT_CREDENTIAL_ENCRYPTION_KEY); "lockNow(EVICT_CE_KEY) issued" }
        // suspension controls
        "suspend_all" -> {
            val targets = userApps()
            // setPackagesSuspended returns the packages it could not suspend. For example, 10
            // targets with 2 failed gives "suspended 8/10".
            val failed = dpm.setPackagesSuspended(admin, targets.toTypedArray(), true)
            "suspended ${targets.size - failed.size}/${targets.size} failed=${failed.toList()}"
        }
        "unsuspend_all" -> {
            val failed = dpm.setPackagesSuspended(admin, installedPackages().toTypedArray(), false)
            "unsuspended (failed=${failed.toList()})"
        }
        "pin_status" -> if (SpacePin.isSet(this)) "set" else "unset"
        "pin_change" -> SpacePin.change(this, pin(), intent.getStringExtra("new_pin") ?: "")
        "wipe" -> SpacePin.verify(this, pin()) ?: wipeSpace()
        "close" -> SpaceVisibility.close(this)   // lock the space
        "resetup" -> ProfileSetup.run(this).joinToString("\n")
        "launch" -> SpaceVisibility.launch(this, intent.getStringExtra("pkg")!!)
        "hide_all" -> SpaceVisibility.close(this)   // = close
        "disguise_code" -> SpacePin.setDisguiseCode(this, pin(), intent.getStringExtra("new_pin") ?: "")
        "lock_rule" -> LockRule.saveFromIntent(this, intent)
        "versions" -> Cloner.versions(this)
        "clone_status" -> Cloner.status(this)
        else -> "unknown command $cmd"
    }

    /**
     * A missing PIN is passed on as an empty string, and SpacePin decides what that means.
     */
    private fun pin(): String = intent.getStringExtra("pin") ?: ""

    private fun wipeSpace(): String {
        Log.w("SecondSpace", "wiping space on user request")
        // Reply first: the wipe ends this profile and its process.
        setResult(RESULT_OK, Intent().putExtra("result", "wiping"))
        // Flags 0 means no extra wipe options. The string returned below may never be delivered,
        // which is why the result was set first.
        dpm.wipeData(0)
        return "wiping"
    }

    /**
     * Run an in-profile install (clone/upgrade): feed the APK file paths to
     * [Cloner.install], then wait in a small progress screen until the install
     * status reports success, a failure, or the timeout passes.
     */
    private fun runClone() {
        // Neither extra is checked here. The worker thread rejects nulls, so a missing extra ends
        // as "ERROR clone: ...".
        val pkg = intent.getStringExtra("pkg")
        val files = intent.getStringArrayListExtra("apks")
        // Show a progress screen so the user knows work is happening in the profile.
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(48, 48, 48, 48)
            // This is black at alpha 0xCC (204 of 255), so the screen behind stays faintly
            // visible.
            setBackgroundColor(0xCC000000.toInt())
            addView(android.widget.ProgressBar(context))
        }
        val tv = android.widget.TextView(layout.context).apply {
            text = getString(R.string.copying); setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f; gravity = android.view.Gravity.CENTER
        }
        // onInstallStatus and the worker update this view, so it must be set before the listener
        // is registered.
        cloneStatusView = tv
        layout.addView(tv)
        setContentView(layout)

        // onInstallStatus may be invoked on a private thread → hop to main for UI.
        Cloner.listener = { p, s, m, c -> runOnUiThread { onInstallStatus(p, s, m, c) } }

        // Run synchronously on a worker so the main thread keeps the UI alive.
        Thread {
            // Capture the install outcome on the worker: an unhandled throw in a plain
            // Thread would kill the process instead of resolving the command.
            val outcome = runCatching {
                val p = requireNotNull(pkg) { "missing pkg" }
                val f = requireNotNull(files) { "missing apks" }
                // A normal return only means the install was handed off. The final outcome arrives
                // through the Cloner listener, which is why the text switches to "waiting".
                Cloner.install(this, p, f)
            }
            Log.i("SecondSpace", "command clone -> $outcome")
            runOnUiThread {
                outcome.onSuccess { cloneStatusView?.text = getString(R.string.waiting_install) }
                    .onFailure { finishClone("ERROR clone: $it") }
            }
        }.start()
        // Safety net: a lost result must not leave the progress screen hanging.
        mainHandler.postDelayed({ finishClone("ERROR ${getString(R.string.timeout_install)}") }, 180_000L)
    }

    /**
     * Uninstall a package in this profile, showing a progress screen until the
     * Cloner listener reports the result or the timeout passes.
     */
    private fun runUninstall() {
        val pkg = intent.getStringExtra("pkg")
        // finishClone marks the command resolved, so nothing later can send a second reply.
        if (pkg == null) { finishClone("ERROR uninstall: missing pkg"); return }
        // This is set before the listener is registered, so every status callback picks the
        // uninstall texts.
        uninstalling = true
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setBackgroundColor(0xCC000000.toInt())
            addView(android.widget.ProgressBar(context))
        }
        val tv = android.widget.TextView(layout.context).apply {
            text = getString(R.string.deleting_app); setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f; gravity = android.view.Gravity.CENTER
        }
        cloneStatusView = tv
        layout.addView(tv)
        setContentView(layout)

        // The listener is registered before the uninstall starts, so an early status is not
        // missed.
        Cloner.listener = { p, s, m, c -> runOnUiThread { onInstallStatus(p, s, m, c) } }
        // Unhide the app first, then uninstall it.
        val outcome = runCatching {
            SpaceVisibility.unhide(this, pkg)
            Cloner.uninstall(this, pkg)
        }
        if (outcome.isFailure) finishClone("ERROR uninstall: ${outcome.exceptionOrNull()}")
        // This is 120 s. If finishClone already ran, the delayed call stops at the cloneFinished
        // check.
        mainHandler.postDelayed({ finishClone("ERROR ${getString(R.string.timeout_result)}") }, 120_000L)
    }

    // True when this activity is running an uninstall rather than a clone —
    // tailors the progress text and the result text.
    private var uninstalling = false

    /**
     * Always runs on the main thread, because the listener posts through runOnUiThread.
     */
    private fun onInstallStatus(pkg: String, status: Int, message: String?, confirm: Intent?) {
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                finishClone((if (uninstalling) "removed " else "installed ") + pkg)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system wants the user's consent: show its confirm screen.
                cloneStatusView?.text =
                    if (uninstalling) getString(R.string.confirm_delete)
                    else getString(R.string.confirm_install)
                // Only a cancel is acted on when this screen returns. An accepted prompt still
                // waits for the listener's final status.
                if (confirm != null) startActivityForResult(confirm, REQ_CONFIRM_INSTALL)
                else finishClone("ERROR ${getString(R.string.no_confirm_screen)}")
            }
            else ->
                finishClone("ERROR " + (if (uninstalling) "uninstall" else "clone") + ": " + statusName(status, message))
        }
    }

    // Idempotent: the first resolution wins (success, failure, timeout, or cancel);
    // later callbacks from any source are ignored.
    private var cloneFinished = false
    private fun finishClone(result: String) {
        if (cloneFinished) return
        cloneFinished = true
        // This detaches the listener so later statuses do not reach a finishing activity.
        Cloner.listener = null
        // This drops every pending timeout and the delayed cancel together, so no second
        // finishClone call is queued.
        mainHandler.removeCallbacksAndMessages(null)
        Log.i("SecondSpace", "clone finished -> $result")
        setResult(RESULT_OK, Intent().putExtra("result", result))
        finish()
    }

    // Status text of the clone/uninstall progress screen.
    private var cloneStatusView: android.widget.TextView? = null
    /**
     * This uses the main looper, so the timeouts run on the same thread as onInstallStatus and
     * cloneFinished needs no locking.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Drop the Cloner listener and the pending timeouts if this activity dies before a
    // clone/uninstall resolved.
    override fun onDestroy() {
        // Only clone and uninstall register a listener. A listener is left in place if finishClone
        // already cleared it.
        if (intent.getStringExtra("cmd") in setOf("clone", "uninstall") && !cloneFinished) {
            Cloner.listener = null
            mainHandler.removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }

    private fun ping(): String {
        val um = getSystemService(UserManager::class.java)!!
        return "profile user=${android.os.Process.myUserHandle()} managed=${um.isManagedProfile}\n" +
            "profileOwner=${dpm.isProfileOwnerApp(packageName)}\n" +
            "unifiedPassword=${dpm.isUsingUnifiedPassword(admin)}\n" +
            "store: ${Space.STORE_PACKAGES.joinToString { p ->
                val ok = runCatching { packageManager.getApplicationInfo(p, 0).enabled }.getOrDefault(false)
                "$p=${if (ok) "enabled" else "missing/disabled"}"
            }}\n" +
            "userApps=${userApps()}"
    }

    // This profile's launchable non-system apps; this app and the store
    // packages are excluded too.
    private fun userApps(): List<String> {
        val la = getSystemService(LauncherApps::class.java)!!
        // A null package lists launcher activities of every app for this user. One app can have
        // several, hence distinct below.
        return la.getActivityList(null, android.os.Process.myUserHandle())
            .map { it.applicationInfo }
            .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
            .map { it.packageName }
            .filter { it != packageName && it !in Space.STORE_PACKAGES }
            .distinct()
    }

    // Every installed package except this app, so unsuspend covers everything.
    private fun installedPackages(): List<String> =
        packageManager.getInstalledApplications(0)
            .map { it.packageName }
            .filter { it != packageName }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_CONFIRM_INSTALL) {
            // Cancelled: give up after a short delay instead of waiting for the timeout.
            if (resultCode == RESULT_CANCELED)
                // This waits 4 s. A listener status arriving first still wins, because only the
                // first resolution counts.
                mainHandler.postDelayed({ finishClone("ERROR " + (if (uninstalling) "uninstall" else "clone") + ": cancelled") }, 4000)
            return
        }
        // Other request codes are ignored and do not finish the activity.
        if (requestCode != REQ_SET_LOCK) return
        // Report whether the profile now uses the unified device lock.
        val unified = dpm.isUsingUnifiedPassword(admin)
        // resultCode is passed through raw, so the caller sees whether the system lock screen was
        // cancelled.
        setResult(RESULT_OK, Intent().putExtra("result",
            "set_lock finished resultCode=$resultCode unifiedPassword=$unified"))
        finish()
    }

    companion object {
        /**
         * These request codes tell the two onActivityResult paths apart and must stay distinct.
         */
        private const val REQ_SET_LOCK = 1
        private const val REQ_CONFIRM_INSTALL = 2
        // Commands refused while the space is locked (see the gate in onCreate).
        private val SESSION_REQUIRED = setOf(
            "list", "launch", "clone", "uninstall", "versions",
            "unsuspend_all", "suspend_all", "lock_rule",
        )
        // Commands carrying a PIN; only the start of their result is logged.
        private val PIN_COMMANDS = setOf(
            "pin_set", "unlock", "wipe", "pin_change", "disguise_code",
        )
    }
}
