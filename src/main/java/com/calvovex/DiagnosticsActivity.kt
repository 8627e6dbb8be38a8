/*
 * Shows a diagnostics screen that prints device and profile state and offers buttons that exercise
 * each channel between the main user and the space profile. Every action ends in log(), which
 * writes to logcat and appends to the on-screen TextView, so out must be assigned before any call.
 * onCreate builds it first. Space commands go out through send() as a start-for-result of
 * Space.commandIntent, and onActivityResult prints the returned "result" extra. Cross-profile
 * checks use CrossProfileApps, and quiet mode uses UserManager.
 */
package com.calvovex

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.CrossProfileApps
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvovex.profile.ProfileCommandActivity

/**
 * 診斷頁：顯示環境資訊，並測試主空間與空間 profile 之間的各種通道
 * （CrossProfileApps 授權／直接啟動、對空間 DPC 送指令、quiet mode）。
 */
class DiagnosticsActivity : Activity() {

    private lateinit var out: TextView
    /**
     * The service is resolved on first use, and the !! throws if it is unavailable.
     */
    private val um by lazy { getSystemService(UserManager::class.java)!! }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fitSystemBars(this)
        // FLAG_SECURE blocks screenshots and recents thumbnails of a screen that lists profiles
        // and their apps.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // The text is selectable so that logged lines can be copied.
        out = TextView(this).apply { textSize = 12f; setTextIsSelectable(true) }

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 96, 24, 24)
        }
        // This local helper creates a button, wires the click to fn, and appends it to col, so
        // buttons appear in the order of the btn calls below.
        fun btn(label: String, fn: () -> Unit) = Button(this).also {
            it.text = label
            it.setOnClickListener { fn() }
            col.addView(it)
        }
        btn("環境資訊") { log(envInfo()) }
        btn("B-1 連結 HidMe（跨設定檔授權）") { requestConnect() }
        btn("B-2 測試直接跨設定檔啟動（看會不會有 toast）") { directStart() }
        btn("Ping 空間 DPC") { send("ping") }
        btn("重新套用空間設定") { send("resetup") }
        btn("設定空間獨立鎖（Work challenge）") { send("set_lock") }
        btn("鎖定空間＋停止（lockNow EVICT）") { send("lock_now") }
        btn("鎖定空間，保持執行（lockNow）") { send("lock_soft") }
        btn("嘗試暫停空間（quiet mode）") { quiet(true) }
        btn("嘗試恢復空間") { quiet(false) }
        btn("停權所有空間 App（suspend）") { send("suspend_all") }
        btn("解除停權") { send("unsuspend_all") }
        btn("關閉空間：隱藏所有 App") { send("hide_all") }
        // The log view is added after every button, so output sits at the bottom of the scrolling
        // column.
        col.addView(out)
        setContentView(ScrollView(this).apply { addView(col) })
        // out was assigned above, so log can run here to show the initial dump.
        log(envInfo())
    }

    private fun envInfo(): String {
        val dpm = Space.dpm(this)
        // This may be null, in which case the profile-specific lines below are left out.
        val profile = Space.findSpaceProfile(this)
        val la = getSystemService(LauncherApps::class.java)!!
        return buildString {
            append("device=${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT} ")
            append("release=${Build.VERSION.RELEASE}\n")
            append("me=${android.os.Process.myUserHandle()} profiles=${um.userProfiles}\n")
            append("launcherApps.profiles=${la.profiles}\n")
            // Reports whether a managed profile could be provisioned from this user right now.
            append("provisioningAllowed=${dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)}\n")
            append("spaceProfile=$profile forwarder=${Space.commandForwarderPresent(this@DiagnosticsActivity)}\n")
            append("otherProfiles=${Space.otherProfiles(this@DiagnosticsActivity)}\n")
            if (profile != null) {
                append("quiet=${um.isQuietModeEnabled(profile)} running=${um.isUserRunning(profile)} unlocked=${um.isUserUnlocked(profile)}\n")
                // A null package lists every launcher activity in the profile. Any exception is
                // caught, and the fold prints it as "ERR …" instead of the list.
                val apps = runCatching { la.getActivityList(null, profile).map { "${it.componentName.packageName}(${it.label})" } }
                append("profileApps=${apps.fold({ it }, { "ERR $it" })}\n")
            }
        }
    }

    // --- 路線 B -------------------------------------------------------

    private val cpa: CrossProfileApps by lazy { getSystemService(CrossProfileApps::class.java)!! }

    private fun requestConnect() {
        log("canInteractAcrossProfiles=${cpa.canInteractAcrossProfiles()} " +
            "canRequest=${cpa.canRequestInteractAcrossProfiles()} targets=${cpa.targetUserProfiles}")
        // A grant is requested only when not already granted and the system allows asking.
        // Otherwise just the status line above is logged.
        if (!cpa.canInteractAcrossProfiles() && cpa.canRequestInteractAcrossProfiles()) {
            // The grant screen returns no result here, so onResume reprints the status when the
            // user comes back.
            runCatching { startActivity(cpa.createRequestInteractAcrossProfilesIntent()) }
                .onFailure { log("request intent failed: $it") }
        }
    }

    /** 以 CrossProfileApps.startActivity 直接在空間 profile 啟動 ProfileCommandActivity（noop 指令），並記錄結果。 */
    private fun directStart() {
        val profile = Space.findSpaceProfile(this) ?: run { log("no space profile"); return }
        // An explicit component of ProfileCommandActivity in this package is needed, because
        // CrossProfileApps starts the activity as the same app inside the target profile.
        val intent = Space.commandIntent("noop")
            .setComponent(ComponentName(this, ProfileCommandActivity::class.java))
        // A thrown exception is logged; otherwise the line reads "ok".
        val r = runCatching { cpa.startActivity(intent, profile, this) }
        log("CrossProfileApps.startActivity(noop) -> ${r.exceptionOrNull() ?: "ok"} " +
            "(canInteract=${cpa.canInteractAcrossProfiles()})")
    }

    override fun onResume() {
        super.onResume()
        // B-1 的授權結果回來後顯示最新狀態
        if (::out.isInitialized) log("canInteractAcrossProfiles=${cpa.canInteractAcrossProfiles()}")
    }

    // --- 共用 -------------------------------------------------------------

    private fun quiet(enable: Boolean) {
        val profile = Space.findSpaceProfile(this) ?: run { log("no space profile"); return }
        // The returned boolean is printed as is, while a thrown exception is printed as "EXCEPTION
        // …".
        val r = runCatching { um.requestQuietModeEnabled(enable, profile) }
        log("requestQuietModeEnabled($enable) -> ${r.fold({ it }, { "EXCEPTION $it" })}")
    }

    private fun send(cmd: String) {
        // The request code is the command's hash masked to its low 16 bits, so it is never
        // negative. For example, a hashCode of -1 gives 0xffff = 65535. Different commands can
        // share a code, which only affects the req value logged in onActivityResult.
        runCatching { @Suppress("DEPRECATION") startActivityForResult(Space.commandIntent(cmd), cmd.hashCode() and 0xffff) }
            .onFailure { log("send $cmd failed: $it") }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This is null when the result carries no data, such as a cancelled launch.
        val result = data?.getStringExtra("result")
        log("result code=$resultCode: $result")
        DebugLog.i(this, "diag result req=$requestCode: $result")
    }

    private fun log(s: String) {
        Log.i("SecondSpaceDiag", s)
        out.append("\n> $s\n")
    }
}
