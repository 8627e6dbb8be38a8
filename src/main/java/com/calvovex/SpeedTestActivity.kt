/*
 * A speed-test look-alike screen on the main side whose six numbered tiles feed a buffer of taps.
 * When Disguise.matchSpeedCode finds the saved code in the buffer, an unlock command goes to the
 * space. Only an "opened" reply marks the session open and hands over to home. Before any of this,
 * onCreate routes away: it closes inside the space, drops the disguise and goes home when there is
 * no space, skips straight to home when the session is open, and sends account problems to home.
 */
package com.calvovex

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Speed-test disguise. Its six tiles, numbered 1–6 in the order shown, are the keypad of the tap
 * code: when the taps end in the saved code, it unlocks the space. A wrong code gives no feedback.
 */
class SpeedTestActivity : Activity() {

    /**
     * Grows with every tap and is cleared only when the code matches.
     */
    private val taps = StringBuilder()

    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Space.isInsideSpace(this)) { finish(); return }
        // Without a space the disguise can do nothing, so it is switched off and home is shown
        // instead.
        if (Space.findSpaceProfile(this) == null) {
            Disguise.set(this, Disguise.NONE)
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }
        // An already open session goes straight to home without showing the tiles.
        if (SpaceSession.isOpen()) { openHidMe(); return }
        // Home shows the message for each of these account states, so this screen hands over to
        // it.
        if (!Account.isLoggedIn(this) || Account.mustUpdate(this) || Account.isExpired(this)) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        window.statusBarColor = BG
        window.navigationBarColor = BG
        fitSystemBars(this)
        setContentView(buildUi())
    }

    private fun buildUi() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(BG)
        setPadding(dp(16), dp(24), dp(16), dp(16))
        addView(TextView(context).apply {
            text = getString(R.string.speed_name); textSize = 26f; setTextColor(Color.WHITE)
        })
        addView(TextView(context).apply {
            text = getString(R.string.speed_panel_label); textSize = 15f
            setTextColor(Color.parseColor("#9AA7B0")); setPadding(0, dp(8), 0, dp(16))
        })
        val grid = GridLayout(context).apply { columnCount = 3 }
        // digit is '1' + i, so i from 0 to 5 gives '1' to '6'. The tile goes at row i / 3 and
        // column i % 3; for example, i = 4 is '5' at row 1, column 1.
        TILES.forEachIndexed { i, icon ->
            val digit = ('1' + i)
            grid.addView(TextView(context).apply {
                text = digit.toString(); textSize = 18f; gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor("#1C2630")) }
                setPadding(0, dp(16), 0, dp(12))
                setOnClickListener { tap(digit) }
            }, GridLayout.LayoutParams(GridLayout.spec(i / 3, 1f), GridLayout.spec(i % 3, 1f)).apply {
                width = 0
                setMargins(dp(6), dp(6), dp(6), dp(6))
            })
        }
        addView(grid, LinearLayout.LayoutParams(-1, -2))
    }

    private fun tap(digit: Char) {
        taps.append(digit)
        // The matched code is returned and then sent as the PIN of the unlock command. Without a
        // match, the tap is only kept.
        val code = Disguise.matchSpeedCode(this, taps) ?: return
        taps.clear()
        try {
            // A failure to start the command is swallowed, so the screen still gives no sign.
            startActivityForResult(Space.commandIntent("unlock").putExtra("pin", code), REQ_UNLOCK)
        } catch (_: Throwable) {}
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_UNLOCK) return
        // Anything but "opened" leaves the screen as it was, like the calculator's normal mode.
        if (resultCode == RESULT_OK && data?.getStringExtra("result") == "opened") {
            SpaceSession.markOpen(this)
            openHidMe()
        }
    }

    /**
     * The extra marks the arrival from a disguise. overridePendingTransition(0, 0) after finish()
     * removes the switch animation.
     */
    private fun openHidMe() {
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("com.calvovex.extra.FROM_DISGUISE", true))
        finish()
        overridePendingTransition(0, 0)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // Only this request code is handled in onActivityResult.
        private const val REQ_UNLOCK = 202
        private val BG = Color.parseColor("#0E141A")
        private val TILES = listOf(R.drawable.ic_st_wifi, R.drawable.ic_st_globe, R.drawable.ic_st_tower,
            R.drawable.ic_st_nodes, R.drawable.ic_st_people, R.drawable.ic_st_globe_phone)
    }
}
