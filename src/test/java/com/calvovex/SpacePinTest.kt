/*
 * Tests the space's PIN, both through commands answered inside the space and through direct
 * SpacePin calls. Wrong tries count down from four, and the fifth starts a lockout. The lockout's
 * end is kept in the "pin_throttle" preferences, which lockoutPasses rewrites to the current time.
 * setUp tracks Notes so that an unlock reports it.
 */
package com.calvovex

import com.calvovex.Host.app
import com.calvovex.profile.SpacePin
import com.calvovex.profile.SpaceVisibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpacePinTest {
    @Before
    fun setUp() {
        Host.createSpace()
        Host.installApp("com.example.notes", "Notes")
        // Tracking Notes is what makes an unlock reply carry its package, label and icon.
        SpaceVisibility.track(app, "com.example.notes")
    }

    /**
     * Host.answer runs the command with the app as the space's profile owner.
     */
    private fun command(cmd: String, pin: String) = Host.answer(Space.commandIntent(cmd).putExtra("pin", pin))

    /** App code reads the real clock: the lockout's end is moved to now. */
    private fun lockoutPasses() =
        app.getSharedPreferences("pin_throttle", 0).edit().putLong("lock_until", System.currentTimeMillis()).commit()

    private fun wrongLeft(n: Int) = "ERROR " + app.getString(R.string.pin_wrong_left, n)

    @Test
    fun firstPinThenUnlockWithCountdownAndLockout() {
        assertEquals("unset", command("pin_status", "").getStringExtra("result"))
        assertEquals("ERROR " + app.getString(R.string.pin_format), command("pin_set", "12").getStringExtra("result"))
        assertEquals("opened", command("pin_set", "2468").getStringExtra("result"))
        assertTrue(SpaceVisibility.isOpen(app))
        assertEquals("set", command("pin_status", "").getStringExtra("result"))
        SpaceVisibility.close(app)

        // Four wrong tries report 4, 3, 2 and 1 left, and the fifth turns into a 30-second wait.
        for (left in 4 downTo 1) assertEquals(wrongLeft(left), command("unlock", "1111").getStringExtra("result"))
        assertEquals("ERROR " + app.getString(R.string.pin_wrong_wait, 30), command("unlock", "1111").getStringExtra("result"))
        // During the lockout even the right PIN is refused.
        assertEquals("ERROR " + app.getString(R.string.pin_too_many, 30), command("unlock", "2468").getStringExtra("result"))
        assertFalse(SpaceVisibility.isOpen(app))

        lockoutPasses()
        val opened = command("unlock", "2468")
        assertEquals("opened", opened.getStringExtra("result"))
        assertTrue(SpaceVisibility.isOpen(app))
        // The reply lists the tracked packages and their labels, with one icon extra per package
        // name.
        assertEquals(listOf("com.example.notes"), opened.getStringArrayListExtra("pkgs"))
        assertEquals(listOf("Notes"), opened.getStringArrayListExtra("labels"))
        assertNotNull(opened.getByteArrayExtra("icon_com.example.notes"))
    }

    @Test
    fun lockoutDoublesAndASuccessResetsTheCount() {
        SpacePin.setInitial(app, "2468")
        repeat(4) { SpacePin.verify(app, "0000") }
        assertEquals("ERROR " + app.getString(R.string.pin_wrong_wait, 30), SpacePin.verify(app, "0000"))
        lockoutPasses()
        assertEquals("ERROR " + app.getString(R.string.pin_wrong_wait, 60), SpacePin.verify(app, "0000"))
        lockoutPasses()
        assertNull(SpacePin.verify(app, "2468"))
        assertEquals(wrongLeft(4), SpacePin.verify(app, "0000"))
    }

    /**
     * change with a wrong old PIN counts as a failed try. A successful verify before the disguise
     * checks resets the count, so 1213 again shows four left.
     */
    @Test
    fun pinRules() {
        assertEquals("ERROR UNSET", SpacePin.verify(app, "2468"))
        assertTrue(SpacePin.setInitial(app, "12ab").startsWith("ERROR"))
        assertEquals("pin set", SpacePin.setInitial(app, "2468"))
        assertEquals("ERROR " + app.getString(R.string.pin_already_set), SpacePin.setInitial(app, "1357"))
        assertEquals(wrongLeft(4), SpacePin.change(app, "0000", "1357"))
        assertTrue(SpacePin.change(app, "2468", "135").startsWith("ERROR"))
        assertEquals("pin changed", SpacePin.change(app, "2468", "1357"))
        assertTrue(Pin.check(app, "1357"))
        assertFalse(Pin.check(app, "2468"))
        // The disguise code opens too, but only digits 1–6 are tried as one.
        assertTrue(SpacePin.setDisguiseCode(app, "1357", "1279").startsWith("ERROR"))
        assertEquals("disguise code set", SpacePin.setDisguiseCode(app, "1357", "1212"))
        assertNull(SpacePin.verifyUnlock(app, "1212"))
        assertNull(SpacePin.verifyUnlock(app, "1357"))
        assertEquals(wrongLeft(4), SpacePin.verifyUnlock(app, "1213"))
        // A lockout holds for the disguise code as well.
        repeat(4) { SpacePin.verifyUnlock(app, "1213") }
        assertEquals("ERROR " + app.getString(R.string.pin_too_many, 30), SpacePin.verifyUnlock(app, "1212"))
    }
}
