/*
 * Checks under Robolectric that digits typed into the speed-test disguise open the space for a
 * code the space knows, and not for one it doesn't. Each test creates a space with its PIN, saves
 * and selects the speed disguise code, launches the app, types through Host and reads the reply
 * that Host relays back.
 */
package com.calvovex

import com.calvovex.Host.app
import com.calvovex.profile.SpacePin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    @Test
    fun tilesTypeTheTapCodeThatOpensTheSpace() {
        Host.createSpace()
        SpacePin.setInitial(app, "2468")
        // The space is told the disguise code too; the second test skips this step, so its code is
        // unknown.
        assertEquals("disguise code set", SpacePin.setDisguiseCode(app, "2468", "3615"))
        Disguise.saveSpeedCode(app, "3615")
        Disguise.set(app, Disguise.SPEED, "3615")

        val speed = Host.launch() as SpeedTestActivity
        Host.type(speed, "4242361")                  // no saved code: nothing is sent
        assertNull(shadowOf(speed).nextStartedActivityForResult)
        // The digits typed so far, 42423615, now end in 3615, the code saved above.
        Host.type(speed, "5")
        assertEquals("opened", Host.reply(speed))
        assertTrue(SpaceSession.isOpen())
        assertTrue(shadowOf(speed).nextStartedActivity.getBooleanExtra("com.calvovex.extra.FROM_DISGUISE", false))
    }

    @Test
    fun aCodeTheSpaceDoesNotKnowOpensNothing() {
        Host.createSpace()
        SpacePin.setInitial(app, "2468")
        Disguise.saveSpeedCode(app, "1111")
        Disguise.set(app, Disguise.SPEED, "1111")
        val speed = Host.launch() as SpeedTestActivity
        Host.type(speed, "1111")
        assertTrue(Host.reply(speed)!!.startsWith("ERROR"))
        assertFalse(SpaceSession.isOpen())
        // A refused code leaves the disguise on screen.
        assertFalse(speed.isFinishing)
    }
}
