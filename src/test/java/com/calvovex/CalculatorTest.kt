/*
 * Robolectric tests of the calculator disguise. Before each test a space exists with the PIN 2468.
 * The tests cover unlocking by typing the PIN and then "=", setup mode switching the launcher
 * entry, an expired trial sending the user home, and the arithmetic itself.
 */
package com.calvovex

import android.content.Intent
import com.calvovex.Host.app
import com.calvovex.profile.SpacePin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalculatorTest {
    @Before
    fun setUp() {
        Host.createSpace()
        SpacePin.setInitial(app, "2468")
    }

    private fun calc(): CalculatorActivity {
        Disguise.set(app, Disguise.CALC)
        return Host.launch() as CalculatorActivity
    }

    /**
     * Takes the second text in view order as the result display, so a change in the layout's order
     * breaks these checks.
     */
    private fun result(a: CalculatorActivity) = Host.texts(a.window.decorView)[1]

    /**
     * The simple names of this package's launcher activities, showing which entry is enabled.
     */
    private fun launcherEntries() = app.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        .map { it.activityInfo.name.substringAfterLast('.') }

    @Test
    fun pinThenEqualsOpensTheSpace_wrongPinStaysACalculator() {
        val calc = calc()
        Host.type(calc, "12+3=")
        assertEquals("15", result(calc))
        Host.type(calc, "1357=")
        // A wrong PIN followed by "=" gets an ERROR reply. No activity starts and the session
        // stays closed, so the screen remains a calculator.
        assertTrue(Host.reply(calc)!!.startsWith("ERROR"))
        assertNull(shadowOf(calc).nextStartedActivity)
        assertFalse(SpaceSession.isOpen())

        Host.type(calc, "2468=")
        assertEquals("opened", Host.reply(calc))
        assertTrue(SpaceSession.isOpen())
        val home = shadowOf(calc).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // Home is opened with the flag that marks an arrival from a disguise.
        assertTrue(home.getBooleanExtra("com.calvovex.extra.FROM_DISGUISE", false))
    }

    @Test
    fun setupModeTurnsTheCalculatorDisguiseOn() {
        val calc = Robolectric.buildActivity(CalculatorActivity::class.java,
            Intent(app, CalculatorActivity::class.java).putExtra(CalculatorActivity.EXTRA_SETUP, true)).setup().get()
        Host.type(calc, "1357=")
        Host.relay(calc)
        // In setup mode the wrong PIN's reply is shown with 4 tries left, and the launcher keeps
        // the original entry.
        assertTrue(Host.texts(calc.window.decorView).any { it.startsWith(app.getString(R.string.pin_wrong_left, 4)) })
        assertEquals(listOf("LauncherHidMe"), launcherEntries())

        Host.type(calc, "2468=")
        Host.relay(calc)
        // After the right PIN, only the calculator launcher is left, and home is told to show that
        // the disguise is on.
        assertEquals(listOf("LauncherCalc"), launcherEntries())
        assertTrue(shadowOf(calc).nextStartedActivity.getBooleanExtra("com.calvovex.extra.DISGUISE_ENABLED", false))
    }

    @Test
    fun expiredTrialSendsTheCalculatorHome() {
        Host.trialEnded()
        val calc = calc()
        assertTrue(calc.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(calc).nextStartedActivity.component!!.className)
    }

    @Test
    fun calculatesWithPrecedencePercentSignAndEditing() {
        val calc = calc()
        // Taps C first, so each expression starts from a cleared display.
        fun eval(keys: String) = Host.tap(calc, "C").also { Host.type(calc, keys) }.let { result(calc) }
        assertEquals("14", eval("2+3×4="))
        assertEquals("4", eval("10−2×3="))
        // 1÷3 shows 12 decimal places.
        assertEquals("0.333333333333", eval("1÷3="))
        // Here 20% counts as 0.2, so 50+20% gives 50.2.
        assertEquals("50.2", eval("50+20%="))
        assertEquals("-7", eval("−5×2=+3="))         // a negative result continues too
        assertEquals("10", eval("5+×2="))            // a second operator replaces the first
        assertEquals("1200", eval("1200×1="))
        assertEquals("12", eval("12+"))              // a trailing operator is ignored
        assertEquals("9", eval("98⌫"))
        assertEquals("30", eval("12+3=×2="))          // an operator continues from the result
        assertEquals("0", eval("÷"))                 // only − may start an expression
    }
}
