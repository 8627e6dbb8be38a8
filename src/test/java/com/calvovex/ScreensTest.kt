/*
 * Robolectric tests of the app's screens: the clone list, the diagnostics screen and the guide
 * carousel. Every exchange with the space goes through Host.relay, which runs
 * ProfileCommandActivity with the command the screen last started for a result and hands its reply
 * back. The screen only acts on that reply once idle() drains the main looper.
 * InstallerReportsLater makes a commit report nothing, so installerSays has to send the
 * installer's success by hand. settle polls until work from the clone worker reaches the main
 * thread.
 */
package com.calvovex

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.calvovex.Host.app
import com.calvovex.profile.Cloner
import com.calvovex.profile.InstallResultReceiver
import com.calvovex.profile.SpaceVisibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Runs only what is already due on the main looper; replies and worker results posted there
     * stay unseen until this is called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first with the view itself ahead of its children, so list order follows the layout and
     * `.last()` gives the last match in that order.
     */
    private fun <T : View> views(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it), type) } else emptyList())

    /** The installer reports success to the receiver that [sender] names. */
    private fun installerSays(sender: PendingIntent) {
        // The fill-in intent's EXTRA_STATUS is merged into the broadcast, which is how the real
        // installer reports a finished session.
        sender.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idle()
    }

    /** Waits for the clone worker's result to reach the main thread. */
    private fun settle(a: Activity, done: () -> Boolean = { a.isFinishing }) {
        // At most 250 rounds of 20 ms, about five seconds; on timeout it returns quietly, and the
        // assertion that follows is what fails.
        repeat(250) { if (done()) return; Thread.sleep(20); idle() }
    }

    /**
     * The idle lets the work that the button's click handler posts run before the next step.
     */
    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The system's installer answers a commit later, with its status (see [installerSays]). */
    @Implements(PackageInstaller.Session::class)
    class InstallerReportsLater : ShadowPackageInstaller.ShadowSession() {
        /**
         * Nothing reaches the receiver, and the session stays listed in allSessions, where the
         * test reads its id.
         */
        @Implementation
        override fun commit(statusReceiver: IntentSender) = Unit
    }

    @Test
    @Config(qualifiers = "h1000dp", shadows = [InstallerReportsLater::class])
    @GraphicsMode(GraphicsMode.Mode.NATIVE)      // labels of LauncherActivityInfo need real glyphs
    fun cloneListsAddsUpdatesAndDeletes_aLockedSpaceEndsIt() {
        Host.createSpace()
        SpaceVisibility.open(app)
        Host.installApp("com.example.old", "Old") { longVersionCode = 1 }
        // On setup the screen starts its first command for a result, which the next relay answers.
        val clone = Robolectric.buildActivity(CloneActivity::class.java).setup().get()
        // The space holds Old at version 1; meanwhile this profile updated Old and got Notes.
        Host.relay(clone) {
            Host.installApp("com.example.old", "Old") { longVersionCode = 2 }
            Host.installApp("com.example.notes", "Notes") { requestedPermissions = arrayOf("com.android.vending.CHECK_LICENSE") }
        }
        idle()
        val list = shadowOf(views(clone.window.decorView, ListView::class.java).single())
        val shown = Host.texts(clone.window.decorView)
        // One app only in the main section (Notes), one in the space (Old), a Play note on Notes
        // because it requests CHECK_LICENSE, and one pending update (Old 1 to 2).
        listOf(app.getString(R.string.section_main, 1), app.getString(R.string.section_space, 1),
            "Notes\n" + app.getString(R.string.note_needs_play), app.getString(R.string.update_all, 1))
            .forEach { assertTrue(it, it in shown) }

        list.clickFirstItemContainingText("Notes")
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith(app.getString(R.string.add_play_warning)))
        positive()
        // The block waits until Cloner.status shows Notes installing, then looks up the receiver's
        // PendingIntent. Its request code is the single session's id, and FLAG_NO_CREATE returns
        // only one that already exists. installerSays then completes it.
        val sent = Host.relay(clone) { command ->
            settle(command) { Cloner.status(app).contains("com.example.notes=installing") }
            installerSays(PendingIntent.getBroadcast(app, app.packageManager.packageInstaller.allSessions.single().sessionId,
                Intent(app, InstallResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
        }
        assertEquals("installed com.example.notes", sent!!.getStringExtra("result"))
        assertEquals(app.getString(R.string.added), ShadowToast.getTextOfLatestToast())

        Host.tap(clone, app.getString(R.string.update_all, 1))
        // settle with no condition waits until the command activity finishes.
        assertTrue(Host.relay(clone) { settle(it) }!!.getStringExtra("result")!!.startsWith("ERROR clone: "))

        list.clickFirstItemContainingText("Old")
        // Item 1 of the Old dialog leads to removal; the positive button confirms it. The
        // removal's PendingIntent is keyed by the package name's hashCode, not by a session id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        idle()
        positive()
        assertEquals("removed com.example.old", Host.relay(clone) {
            installerSays(PendingIntent.getBroadcast(app, "com.example.old".hashCode(),
                Intent(app, InstallResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
        }!!.getStringExtra("result"))
        assertEquals(app.getString(R.string.deleted_from_hidme), ShadowToast.getTextOfLatestToast())
        // The entries are compared as a set, so their order in the reply doesn't matter.
        val status = Host.answer(Space.commandIntent("clone_status")).getStringExtra("result")!!.split(';').toSet()
        assertEquals(setOf("com.example.notes=installed", "com.example.old=removed"), status)

        SpaceVisibility.close(app)
        // One second of looper time lets the delayed work that follows the close run. The screen's
        // next command then gets ERROR LOCKED, and the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("ERROR LOCKED", Host.reply(clone))
        assertTrue(clone.isFinishing)
    }

    @Test
    fun cloneSkipsVersionEntriesThatDoNotParse() {
        Host.createSpace()
        Host.installApp("com.example.old", "Old")
        val clone = Robolectric.buildActivity(CloneActivity::class.java).setup().get()
        // The command never reaches the space; the test answers it directly with a crafted result.
        val sent = shadowOf(clone).nextStartedActivityForResult
        shadowOf(clone).receiveResult(sent.intent, Activity.RESULT_OK,
            Intent().putExtra("result", "com.example.old=3;com.example.x=x;=5;com.example.y"))
        idle()
        assertTrue(app.getString(R.string.section_space, 1) in Host.texts(clone.window.decorView))
    }

    @Test
    fun diagnosticsShowsEveryAnswer() {
        Host.createSpace()
        SpaceVisibility.open(app)
        val diag = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        for (button in views(diag.window.decorView, Button::class.java)) {
            button.performClick()
            // set_lock waits for the system's lock screen, which here returns at once.
            Host.relay(diag) { command ->
                shadowOf(command).nextStartedActivityForResult?.let { shadowOf(command).receiveResult(it.intent, Activity.RESULT_OK, null) }
            }
        }
        // The output is the last TextView in depth-first order.
        val out = views(diag.window.decorView, TextView::class.java).last().text.toString()
        listOf("device=", "spaceProfile=UserHandle{10}", "canInteractAcrossProfiles=", "startActivity(noop) -> ok",
            "profile user=", "OK command forwarder", "set_lock finished resultCode=-1", "lockNow(EVICT_CE_KEY) issued",
            "lockNow() issued", "requestQuietModeEnabled(true) -> ", "requestQuietModeEnabled(false) -> ",
            "suspended 0/0", "unsuspended", "closed: hidden").forEach { assertTrue(it, out.contains(it)) }
    }

    @Test
    fun guideStepsBySwipeTapAndDotAndWrapsAround() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val guide = views(home.window.decorView, GuideCarousel::class.java).single()
        // The title is the second text in the carousel's depth-first order.
        fun title() = Host.texts(guide)[1]
        // The first x becomes DOWN, the last becomes UP and any between become MOVE, all at y=50
        // with one timestamp. Two equal points make a tap.
        fun touch(vararg xs: Float) {
            val t = SystemClock.uptimeMillis()
            xs.forEachIndexed { i, x ->
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                guide.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50f, 0))
            }
        }
        val titles = listOf(R.string.guide_1_title, R.string.guide_2_title, R.string.guide_3_title, R.string.guide_4_title)
            .map { app.getString(it) }
        assertEquals(titles[0], title())
        touch(100f, 100f)                 // tap
        assertEquals(titles[1], title())
        touch(400f, 250f, 50f)            // swipe left: forward
        assertEquals(titles[2], title())
        touch(50f, 200f, 400f)            // swipe right: back
        assertEquals(titles[1], title())
        ((guide.getChildAt(4) as ViewGroup).getChildAt(3)).performClick()
        assertEquals(titles[3], title())
        // A tap on the last page wraps to the first, and a swipe back from the first wraps to the
        // last.
        touch(100f, 100f)
        assertEquals(titles[0], title())
        touch(50f, 200f, 400f)
        assertEquals(titles[3], title())
    }
}
