/*
 * Tests for the space: provisioning as a managed profile, automatic closing after the screen goes
 * off, keep-open rules, and hiding or showing the tracked apps. Each test starts from a closed
 * space made by Host.createSpace. tick fires the next scheduled watch alarm and idles. screen sets
 * whether the device is interactive and whether the keyguard is locked. now is the local time in
 * minutes since midnight.
 */
package com.calvovex

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import com.calvovex.Host.app
import com.calvovex.profile.ProfileCommandActivity
import com.calvovex.profile.SpaceVisibility
import com.calvovex.provision.GetProvisioningModeActivity
import com.calvovex.provision.PolicyComplianceActivity
import com.calvovex.provision.ProvisioningSuccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SpaceTest {
    @Before
    fun setUp() = Host.createSpace()

    private val dpm get() = Space.dpm(app)
    private val admin get() = Space.admin(app)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Read once when the test instance is built; the range is 0 to 1439.
     */
    private val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    private fun <T : Activity> run(cls: Class<T>) = Robolectric.buildActivity(cls).setup().get()

    /** The watch alarm goes off. */
    private fun tick() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screen(on: Boolean, locked: Boolean = false) {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)
    }

    /**
     * Both ends wrap modulo 1440. With now=1000, window(now+1380, now+60) is 940–1060 and contains
     * now, while window(now+60, now+1380) is 1060–940, which crosses midnight and leaves now out.
     */
    private fun window(start: Int, end: Int) = LockRule.Rule(true, start % 1440, end % 1440)

    /** Keeps the cross-profile filters that setup adds, which the host's shadow drops. */
    @Implements(DevicePolicyManager::class)
    class FilterRecorder : ShadowDevicePolicyManager() {
        @Implementation
        protected fun addCrossProfileIntentFilter(admin: ComponentName, filter: IntentFilter, flags: Int) {
            added += filter to flags
        }

        // The recorded filters live in the companion, where the test reads them after the
        // compliance activity has run.
        companion object { val added = mutableListOf<Pair<IntentFilter, Int>>() }
    }

    @Test
    @Config(shadows = [FilterRecorder::class])
    fun provisioningAsksForAManagedProfileAndSetsItUp() {
        // The mode activity answers at once with RESULT_OK and asks for a managed profile.
        val mode = shadowOf(run(GetProvisioningModeActivity::class.java))
        assertEquals(Activity.RESULT_OK, mode.resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
            mode.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        shadowOf(dpm).setProfileOwner(admin)        // the system made the app owner of the new profile
        assertFalse(Space.commandForwarderPresent(app))

        // Only the compliance step enables ProfileCommandActivity, enables the store packages and
        // adds a single cross-profile filter that lets commands cross from the parent.
        assertEquals(Activity.RESULT_OK, shadowOf(run(PolicyComplianceActivity::class.java)).resultCode)
        assertTrue(Space.commandForwarderPresent(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, ProfileCommandActivity::class.java)))
        Space.STORE_PACKAGES.forEach { assertTrue(shadowOf(dpm).wasSystemAppEnabled(it)) }
        val (filter, flags) = FilterRecorder.added.single()   // commands sent in the parent reach the space
        assertEquals(Space.ACTION_COMMAND, filter.getAction(0))
        assertTrue(filter.hasCategory(Intent.CATEGORY_DEFAULT))
        assertEquals(DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT, flags)
        assertTrue(run(ProvisioningSuccessActivity::class.java).isFinishing)
        assertTrue(ProfileSetup.run(app).all { it.startsWith("OK ") })
    }

    @Test
    fun autoClosesOnceTheScreenWentOffAndTheDeviceIsUnlockedAgain() {
        Host.installApp("com.example.notes", "Notes")
        SpaceVisibility.open(app)
        // The space closes only once the screen has gone off and the device is later on and
        // unlocked. A screen at the lock screen keeps it open, and the single alarm stays
        // scheduled.
        tick()                                       // screen on all along: stays open
        screen(false); tick()
        screen(true, locked = true); tick()          // still at the lock screen
        assertTrue(SpaceVisibility.isOpen(app))
        assertEquals(1, alarms.scheduledAlarms.size)
        screen(true); tick()
        assertFalse(SpaceVisibility.isOpen(app))
        // Closing hides the tracked app and cancels the watch alarm.
        assertTrue(dpm.isApplicationHidden(admin, "com.example.notes"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun aCallOrTheKeepOpenWindowKeepsTheSpaceOpen() {
        SpaceVisibility.open(app)
        val audio = app.getSystemService(AudioManager::class.java)!!
        // In a call, an off-then-on screen doesn't close the space.
        screen(false); tick()
        audio.mode = AudioManager.MODE_IN_CALL
        screen(true); tick()
        assertTrue(SpaceVisibility.isOpen(app))
        audio.mode = AudioManager.MODE_NORMAL

        fun send(rule: LockRule.Rule) =
            Host.answer(LockRule.putExtras(Space.commandIntent("lock_rule"), rule)).getStringExtra("result")
        // A window whose start equals its end is refused. A window around now is saved, keeps the
        // space open through the same off-then-on cycle, and the watch alarm stays scheduled.
        assertEquals("ERROR bad lock rule", send(window(600, 600)))
        assertEquals("lock rule saved", send(window(now + 1380, now + 60)))
        screen(false); tick()
        screen(true); tick()
        assertTrue(SpaceVisibility.isOpen(app))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun keepOpenWindowsOnEitherSideOfMidnight() {
        // One of the two windows always spans midnight.
        LockRule.save(app, window(now + 1380, now + 60))
        assertTrue(LockRule.keepOpenNow(app))
        LockRule.save(app, window(now + 60, now + 1380))
        assertFalse(LockRule.keepOpenNow(app))
        // A disabled rule never keeps the space open, even when its window holds now.
        LockRule.save(app, LockRule.Rule(false, (now + 1380) % 1440, (now + 60) % 1440))
        assertFalse(LockRule.keepOpenNow(app))
        assertEquals("lock rule saved", LockRule.saveFromIntent(app, Intent().putExtra("lock_enabled", false)))
        // The intent carries only lock_enabled, and the times come back as 1320 and 420 (22:00 and
        // 07:00), not the ones saved before.
        LockRule.get(app).let { assertEquals(listOf(false, 1320, 420), listOf(it.enabled, it.startMin, it.endMin)) }
        // 425 minutes is 7 h 5 min, zero-padded.
        assertEquals("07:05", LockRule.format(425))
    }

    @Test
    fun closeHidesTrackedAppsReportsFailuresAndOpenShowsThemAgain() {
        Host.installApp("com.example.a", "A")
        Host.installApp("com.example.b", "B")
        Host.installApp("com.android.thememanager", "Themes", system = true)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.c" })
        SpaceVisibility.track(app, "com.example.c")  // not launchable, yet managed
        // The system app starts hidden, and B is set to fail when hidden.
        dpm.setApplicationHidden(admin, "com.android.thememanager", true)
        shadowOf(dpm).failSetApplicationHiddenFor(listOf("com.example.b"))

        // Three apps are managed: A, B and the tracked non-launchable C. A and C are hidden and B
        // fails. The system app is not counted, and after the close it is no longer hidden.
        assertEquals("closed: hidden 2/3 failed=[com.example.b]", SpaceVisibility.close(app))
        assertFalse(dpm.isApplicationHidden(admin, "com.android.thememanager"))
        assertTrue(dpm.isApplicationHidden(admin, "com.example.c"))
        // Opening shows A and C again and schedules one watch alarm.
        assertEquals("opened", SpaceVisibility.open(app))
        assertFalse(dpm.isApplicationHidden(admin, "com.example.a"))
        assertFalse(dpm.isApplicationHidden(admin, "com.example.c"))
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
