/*
 * Robolectric tests of the home screen. Each test starts with a space, and each drives the real
 * screen: filling EditTexts, tapping buttons and dialog items, then relaying or reading the
 * space's replies through Host. opened() brings home to the unlocked app list, which most tests
 * build on. The tests cover provisioning, the first PIN, the app list and launching, locking,
 * changing the PIN, the keep-open window, the disguises, wiping, language and the expired state.
 */
package com.calvovex

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.CrossProfileApps
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.calvovex.Host.app
import com.calvovex.profile.SpacePin
import com.calvovex.profile.SpaceVisibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Every test starts with a space profile present.
     */
    @Before
    fun setUp() = Host.createSpace()

    /**
     * setup() runs create, start and resume, so show() has already sent its first command when
     * this returns.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Collects EditTexts depth-first, which is the order they appear on screen.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Values go into the fields in order. zip ignores any extra fields or extra values.
     */
    private fun fill(root: View, vararg values: String) = edits(root).zip(values).forEach { (e, s) -> e.setText(s) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Runs the dialog's positive button, then idles the main looper so that posted work has
     * finished.
     */
    private fun save() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks [labels] in turn from the latest list dialog. */
    private fun pick(vararg labels: String) = labels.forEach { label ->
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // A label that is not found gives index -1.
        d.clickOnItem(d.items.indexOfFirst { it.toString() == label })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun more(home: MainActivity, vararg labels: String) {
        Host.tap(home, app.getString(R.string.more))
        pick(*labels)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Sets the PIN 2468, relays the pin_status reply so the form appears, then unlocks it. The
     * result is home showing the open space's apps.
     */
    private fun opened(): MainActivity {
        SpacePin.setInitial(app, "2468")
        val home = home()
        Host.relay(home)
        fill(home.window.decorView, "2468")
        Host.tap(home, app.getString(R.string.unlock))
        assertEquals("opened", Host.reply(home))
        return home
    }

    /** The host's answer on a device that allows a work profile now. */
    @Implements(DevicePolicyManager::class)
    class ProvisioningAllowed : ShadowDevicePolicyManager() {
        @Implementation
        protected fun isProvisioningAllowed(action: String) = true
    }

    @Test
    @Config(shadows = [ProvisioningAllowed::class])
    fun noSpace_createStartsProvisioningWithTheAdmin() {
        // With no target profile, findSpaceProfile returns null, so home shows the setup guide.
        shadowOf(app.getSystemService(CrossProfileApps::class.java)).clearTargetUserProfiles()
        val home = home()
        assertTrue(Host.texts(home.window.decorView).contains(app.getString(R.string.guide_header)))
        Host.tap(home, app.getString(R.string.create_space))
        val sent = shadowOf(home).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, sent.intent.action)
        assertEquals(Space.admin(app), sent.intent.getParcelableExtra<android.content.ComponentName>(
            DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME))
        // A cancelled provisioning only toasts setup_incomplete.
        shadowOf(home).receiveResult(sent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.setup_incomplete), toast())
    }

    @Test
    fun firstPinTypedTwiceOpensTheSpace() {
        val home = home()
        // Before any PIN is set, the space answers the status command with "unset", so the
        // two-field form is shown.
        assertEquals("unset", Host.reply(home))
        fill(home.window.decorView, "2468", "2469")
        Host.tap(home, app.getString(R.string.confirm))
        assertEquals(app.getString(R.string.pin_mismatch), toast())
        // Mismatched PINs send nothing to the space.
        assertNull(shadowOf(home).nextStartedActivityForResult)
        fill(home.window.decorView, "2468", "2468")
        Host.tap(home, app.getString(R.string.confirm))
        assertEquals("opened", Host.reply(home))
        assertTrue(SpaceSession.isOpen())
        // verify returns null when the PIN is right.
        assertTrue(SpacePin.verify(app, "2468") == null)
    }

    @Test
    fun openSpaceListsAppsPlayStoreFirstThenByLabel_tapLaunches() {
        Host.installApp("com.example.zeta", "Zeta")
        Host.installApp("com.example.alpha", "alpha")
        Host.installApp("com.android.vending", "Play Store", system = true)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val home = opened()
        val texts = Host.texts(home.window.decorView)
        // The Play Store comes first, then the rest sorted case-insensitively, so "alpha" sorts
        // before "Zeta".
        assertEquals(listOf("Play Store", "alpha", "Zeta"), texts.filter { it in setOf("Zeta", "alpha", "Play Store") })

        Host.tap(home, "Zeta")
        // A tap on a row sends launch, and the app's activity is started.
        assertEquals("launched com.example.zeta", Host.reply(home))
        assertEquals("com.example.zeta", shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun lockClosesTheSpace() {
        Host.installApp("com.example.notes", "Notes")
        val home = opened()
        // A second task (id 99) that locking should finish and remove.
        val otherTask = ShadowAppTask.newInstance().also {
            shadowOf(it).setTaskInfo(ActivityManager.RecentTaskInfo().apply { taskId = 99 })
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(otherTask))
        Host.tap(home, app.getString(R.string.lock_msg))
        val started = shadowOf(home).nextStartedActivity
        val close = Robolectric.buildActivity(CloseSpaceActivity::class.java, started).setup().get()
        assertFalse(SpaceSession.isOpen())
        // The close reply counts one hidden app out of one.
        assertTrue(Host.reply(close)!!.startsWith("closed: hidden 1/1"))
        assertFalse(SpaceVisibility.isOpen(app))
        assertTrue(Space.dpm(app).isApplicationHidden(Space.admin(app), "com.example.notes"))
        assertTrue(close.isFinishing)
        assertTrue(shadowOf(otherTask).isFinishedAndRemoved)
    }

    @Test
    fun changePin() {
        val home = opened()
        more(home, app.getString(R.string.change_pin))
        fill(dialog().window!!.decorView, "2468", "97531")
        save()
        Host.relay(home)
        assertEquals(app.getString(R.string.pin_changed), toast())
        // The new PIN 97531 now passes the check.
        assertTrue(Pin.check(app, "97531"))
    }

    @Test
    fun keepOpenWindowIsSavedInTheSpace() {
        val home = opened()
        // Each call clicks the checkbox once. The first call's rule is rejected and not saved, so
        // the second dialog opens unchecked again, and its click enables the rule.
        fun window(from: Int, to: Int) {
            more(home, app.getString(R.string.lock_rule_title))
            val rule = dialog()
            Host.find(rule.window!!.decorView, app.getString(R.string.lock_rule_window))!!.performClick()
            for ((button, min) in listOf(R.string.lock_rule_from to from, R.string.lock_rule_to to to)) {
                // Formatting the label with "" leaves only its fixed prefix, which finds the from
                // or to button whatever time it shows.
                val prefix = app.getString(button, "")
                Host.find(rule.window!!.decorView, Host.texts(rule.window!!.decorView).first { it.startsWith(prefix) })!!.performClick()
                (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(min / 60, min % 60) }
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            rule.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The same start and end (10:00 to 10:00) is refused locally and nothing is sent.
        window(600, 600)
        assertEquals(app.getString(R.string.lock_rule_same), toast())
        assertNull(shadowOf(home).nextStartedActivityForResult)
        // 23:00 to 06:00 is saved as 1380 and 360 minutes.
        window(23 * 60, 6 * 60)
        assertEquals("lock rule saved", Host.reply(home))
        assertEquals(app.getString(R.string.lock_rule_saved), toast())
        LockRule.get(app).let { assertEquals(listOf(true, 1380, 360), listOf(it.enabled, it.startMin, it.endMin)) }
    }

    @Test
    fun disguiseSpeedThenCalcThenNone() {
        val home = opened()
        fun launcher() = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0).single().activityInfo.name.substringAfterLast('.')
        more(home, app.getString(R.string.disguise_title), app.getString(R.string.disguise_speed))
        // "1279" is refused for its 7 and 9, digits that have no tile.
        fill(dialog().window!!.decorView, "2468", "1279")
        save()
        assertEquals(app.getString(R.string.speed_setup_length), toast())
        fill(dialog().window!!.decorView, "2468", "1216")
        save()
        assertEquals("disguise code set", Host.reply(home))
        assertEquals("LauncherSpeed", launcher())
        // Taps ending in the code match even after the stray taps "55".
        assertEquals("1216", Disguise.matchSpeedCode(app, "551216"))

        more(home, app.getString(R.string.disguise_title), app.getString(R.string.disguise_calc))
        // Choosing the calculator opens it in setup mode; the disguise is not switched yet.
        assertTrue(shadowOf(home).nextStartedActivity.getBooleanExtra(CalculatorActivity.EXTRA_SETUP, false))

        more(home, app.getString(R.string.disguise_title), app.getString(R.string.disguise_original))
        assertEquals("LauncherHidMe", launcher())
        assertEquals(Disguise.NONE, Disguise.get(app))
    }

    @Test
    fun deleteTheSpaceAsksForThePin() {
        val home = opened()
        more(home, app.getString(R.string.menu_delete_space))
        fill(dialog().window!!.decorView, "1111")
        save()
        Host.relay(home)
        // A wrong PIN toasts the count of tries left (4), and nothing is wiped.
        assertEquals(app.getString(R.string.pin_wrong_left, 4), toast())
        more(home, app.getString(R.string.menu_delete_space))
        fill(dialog().window!!.decorView, "2468")
        save()
        assertEquals("wiping", Host.reply(home))
        // The right PIN wipes exactly once.
        assertEquals(1L, shadowOf(Space.dpm(app)).wipeCalledTimes)
        assertTrue(Host.texts(home.window.decorView).contains(app.getString(R.string.deleting_space)))
    }

    @Test
    fun languageChoiceRecreatesTheScreensAndTheSpaceRepliesInIt() {
        val home = opened()
        // Records each activity created, to catch the MainActivity that recreate() builds.
        val created = mutableListOf<Activity>()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { created += a }
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityResumed(a: Activity) = Unit
            override fun onActivityPaused(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = Unit
        })
        more(home, app.getString(R.string.language), Lang.label("vi"))
        shadowOf(Looper.getMainLooper()).idle()
        val again = created.single() as MainActivity
        Host.relay(again)
        // The recreated screen and its menu now use the Vietnamese strings.
        assertTrue("Thêm ứng dụng" in Host.texts(again.window.decorView))
        Host.tap(again, "Thêm nữa")
        pick("Đổi mã PIN")
        fill(dialog().window!!.decorView, "1111", "97531")
        save()
        // The space's error reply comes back in the chosen language as well, because commandIntent
        // carries the locale.
        assertEquals("ERROR Sai mã PIN. Còn 4 lần thử.", Host.reply(again))
    }

    @Test
    fun withNoSavedLanguageTheSystemLocalePicksOne() {
        // With no saved choice, Lang.effective maps the system locale: zh-rTW gives "zh-Hant", and
        // fr gives "en".
        RuntimeEnvironment.setQualifiers("zh-rTW")
        assertEquals("zh-Hant", Lang.effective(app))
        RuntimeEnvironment.setQualifiers("fr")
        assertEquals("en", Lang.effective(app))
    }

    @Test
    fun expiredTrialShowsOnlyTheMessage() {
        Host.trialEnded()
        val home = home()
        // An expired trial leaves only the title and the expiry message on screen.
        assertEquals(listOf(app.getString(R.string.app_name), app.getString(R.string.status_expired)),
            Host.texts(home.window.decorView))
        // No command is sent to the space.
        assertNull(shadowOf(home).nextStartedActivityForResult)
    }
}
