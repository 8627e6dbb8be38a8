package com.calvovex

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.CrossProfileApps
import android.content.pm.UserInfo
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvovex.profile.ProfileCommandActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The host's part under Robolectric, shared by the tests and the start example. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    val space: UserHandle = UserHandle.of(10)

    /** The space exists: a managed profile of this user that holds the app, owned by its admin. */
    fun createSpace() {
        shadowOf(app.getSystemService(UserManager::class.java)).addProfile(0, 10, "Work", UserInfo.FLAG_MANAGED_PROFILE)
        shadowOf(app.getSystemService(CrossProfileApps::class.java)).addTargetUserProfile(space)
        shadowOf(Space.dpm(app)).setActiveAdmin(Space.admin(app))
        SpaceSession.markClosed(app)
    }

    /** An installed app with a launcher activity, in this profile and in the space. */
    fun installApp(pkg: String, label: String, system: Boolean = false, more: PackageInfo.() -> Unit = {}) {
        val info = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label; name = label; sourceDir = "target/$pkg.apk"
            flags = ApplicationInfo.FLAG_INSTALLED or (if (system) ApplicationInfo.FLAG_SYSTEM else 0)
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info; more() })
        val main = ComponentName(pkg, "$pkg.Main")
        val activity = ActivityInfo().apply {
            packageName = pkg; name = main.className; applicationInfo = info; nonLocalizedLabel = label }
        for (user in listOf(Process.myUserHandle(), space))
            shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(user,
                ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java, ClassParameter.from(Context::class.java, app),
                    ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity,
                        IncrementalStatesInfo(false, 1f, 0L), user))))
        shadowOf(app.packageManager).addOrUpdateActivity(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The account's trial began eight days ago. */
    fun trialEnded() = app.getSharedPreferences("account", 0).edit()
        .putLong("trial_start", System.currentTimeMillis() - 8L * 24 * 3600_000).commit()

    /** Starts the activity of the enabled MAIN/LAUNCHER entry, as the launcher does. */
    fun launch(): Activity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        val cls = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, main.setClassName(app, info.name)).setup().get()
    }

    /**
     * Carries the command that [caller] sent last into the space and hands the reply back;
     * [meanwhile] is what else happens before the space answers.
     */
    fun relay(caller: Activity, meanwhile: (Activity) -> Unit = {}): Intent? {
        val sent = shadowOf(caller).nextStartedActivityForResult ?: return null
        shadowOf(caller).nextStartedActivity   // the same start, in the list of plain starts
        val command = insideSpace {
            Robolectric.buildActivity(ProfileCommandActivity::class.java, Intent(sent.intent)).setup().get()
                .also { meanwhile(it) }
        }
        val space = shadowOf(command)
        shadowOf(caller).receiveResult(sent.intent, space.resultCode, space.resultIntent)
        return space.resultIntent
    }

    /** The space's answer to a command. */
    fun answer(command: Intent): Intent = insideSpace {
        shadowOf(Robolectric.buildActivity(ProfileCommandActivity::class.java, command).setup().get()).resultIntent
    }

    /** Inside the space the app is its profile owner. */
    fun <T> insideSpace(block: () -> T): T {
        shadowOf(Space.dpm(app)).setProfileOwner(Space.admin(app))
        try { return block() } finally { Space.dpm(app).clearProfileOwner(Space.admin(app)) }
    }

    fun reply(caller: Activity) = relay(caller)?.getStringExtra("result")

    fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view that shows each text, or the row that holds it. */
    fun tap(a: Activity, vararg keys: String) = keys.forEach { k ->
        var v = checkNotNull(find(a.window.decorView, k)) { "no view \"$k\" in ${texts(a.window.decorView)}" }
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
    }

    fun type(a: Activity, keys: String) = keys.forEach { tap(a, it.toString()) }
}
