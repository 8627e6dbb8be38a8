/*
 * Home screen of the main side, rebuilt as one column of views each time it resumes, talking to
 * the space only through command intents started with startActivityForResult. show() picks the
 * state and a builder fills the column under the title that clear() puts back. onActivityResult
 * then routes each reply by request code to the next screen, a toast or a saved setting. A reply
 * arrives just before onResume, so the returning flag keeps that resume from rebuilding over what
 * the reply just drew. Values the user chose for a command are kept in pendingCode and pendingRule
 * until the reply confirms the space took them.
 */
package com.calvovex

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Home. Each time it shows it picks its state: the account message, the setup of a new space, the
 * PIN form of a closed space, or the apps of the open space with its actions.
 */
class MainActivity : Activity() {

    /**
     * One row of the open space's list, built from the parallel "pkgs" and "labels" extras of the
     * list reply.
     */
    data class SpaceApp(val pkg: String, val label: String)

    /**
     * Every builder appends here. When onCreate finishes early inside the space, this is never
     * assigned, so nothing may touch it before onCreate sets it.
     */
    private lateinit var body: LinearLayout
    // A command's result comes back just before onResume, which must then not start over.
    private var returning = false
    // The values a command carries, kept for its reply.
    private var pendingCode: String? = null
    /**
     * Set just before the lock_rule command and saved locally only when the reply is "lock rule
     * saved", so the local copy never gets ahead of the space. pendingCode works the same way for
     * the speed code.
     */
    private var pendingRule: LockRule.Rule? = null

    /**
     * Every string and layout of this screen is loaded through the context Lang.wrap returns, so
     * it has to be in place here, before onCreate reads any resources.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inside the space itself, home is never shown.
        if (Space.isInsideSpace(this)) { finish(); return }
        // Pads the content view by the system-bar insets, so the column starts below the status
        // bar.
        fitSystemBars(this)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        // The column sits in a ScrollView so that a long app list can scroll.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.hm_bg))
            addView(body)
        })
    }

    override fun onResume() {
        super.onResume()
        // A screen that is already finishing builds nothing.
        if (isFinishing) return
        // Example: the list reply draws the apps and sets returning, and the resume that follows
        // only clears the flag. A later resume, such as coming back from CloneActivity, calls
        // show() again and asks the space afresh.
        if (returning) returning = false else show()
    }

    /**
     * The first true branch wins. The account checks come before the space checks, so an expired
     * account shows only its message even when a space exists. The last two branches draw nothing
     * until the reply comes back.
     */
    private fun show() {
        clear()
        when {
            !Account.isLoggedIn(this) -> text(getString(R.string.acct_session_ended))
            Account.mustUpdate(this) -> text(getString(R.string.upd_force_msg))
            Account.isExpired(this) -> text(getString(R.string.status_expired))
            Space.findSpaceProfile(this) == null -> showSetup()
            // SpaceSession is kept only in this process's memory, so after a process restart the
            // space counts as closed and the PIN status is asked again.
            !SpaceSession.isOpen() -> send(Space.commandIntent("pin_status"), REQ_STATUS)
            else -> send(Space.commandIntent("list"), REQ_LIST)
        }
    }

    // --- No space: intro, guide, create --------------------------------------------------

    private fun showSetup() {
        text(getString(R.string.setup_headline), 20f, bold = true)
        text(getString(R.string.setup_intro))
        // The guide carousel gets full width (-1) and wraps its height (-2).
        body.addView(GuideCarousel(this), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        button(getString(R.string.create_space)) {
            // When the device does not allow a managed profile, the user sees a toast and no
            // provisioning intent is sent.
            if (!Space.dpm(this).isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
                toast(getString(R.string.setup_not_allowed)); return@button
            }
            // The provisioning request names SpaceAdminReceiver as the admin that will own the new
            // profile. Its outcome comes back under REQ_PROVISION and carries no result string.
            send(Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, Space.admin(this)),
                REQ_PROVISION)
        }
    }

    // --- Closed space: the PIN form --------------------------------------------------------

    private fun showPinForm(pinSet: Boolean) {
        // Called from a reply, so the column is cleared first to drop whatever show() had drawn
        // before.
        clear()
        // The space already has a PIN, so the form needs one field. The PIN is not checked here;
        // the space's reply decides.
        if (pinSet) {
            val pin = pinField(getString(R.string.pin_hint))
            button(getString(R.string.unlock)) { sendPin("unlock", pin.text.toString()) }
            return
        }
        text(getString(R.string.pin_setup_title), 18f, bold = true)
        text(getString(R.string.pin_setup_msg))
        // A first PIN must be typed twice. The mismatch is checked before the format:
        // "2468"/"2469" toasts pin_mismatch, while "123"/"123" fails PIN (4–12 digits) and toasts
        // pin_length.
        val first = pinField(getString(R.string.pin_hint_new))
        val again = pinField(getString(R.string.pin_hint_repeat))
        button(getString(R.string.confirm)) {
            val pin = first.text.toString()
            when {
                pin != again.text.toString() -> toast(getString(R.string.pin_mismatch))
                !pin.matches(PIN) -> toast(getString(R.string.pin_length))
                else -> sendPin("pin_set", pin)
            }
        }
    }

    /**
     * Unlock and pin_set share REQ_OPEN, so an "opened" reply to either one marks the session open
     * and shows the apps.
     */
    private fun sendPin(cmd: String, pin: String) =
        send(Space.commandIntent(cmd).putExtra("pin", pin), REQ_OPEN)

    // --- Open space: its apps and actions --------------------------------------------------

    private fun showApps(reply: Intent) {
        clear()
        // This row keeps LinearLayout's default horizontal orientation, so the three action
        // buttons sit side by side.
        LinearLayout(this).apply {
            addView(actionButton(getString(R.string.add_app)) {
                startActivity(Intent(this@MainActivity, CloneActivity::class.java))
            })
            addView(actionButton(getString(R.string.lock_msg)) { CloseSpaceActivity.start(this@MainActivity, true) })
            addView(actionButton(getString(R.string.more)) { more() })
        }.also { body.addView(it) }
        // The labels are matched to packages by index. A missing label falls back to the package
        // name, and a missing extra gives an empty list.
        val labels = reply.getStringArrayListExtra("labels").orEmpty()
        val apps = reply.getStringArrayListExtra("pkgs").orEmpty().mapIndexed { i, p -> SpaceApp(p, labels.getOrElse(i) { p }) }
            .sortedWith(ThenByLabel(PlayStoreFirst()))
        text(getString(R.string.section_space, apps.size), bold = true)
        for (app in apps) {
            body.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, dp(8))
                addView(ImageView(context).apply {
                    // Icons come as encoded bytes under "icon_" plus the package. If the key is
                    // absent, the view stays empty. If the bytes cannot be decoded,
                    // decodeByteArray gives null and no image is shown.
                    reply.getByteArrayExtra("icon_${app.pkg}")?.let { setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size)) }
                }, LinearLayout.LayoutParams(dp(40), dp(40)))
                addView(TextView(context).apply {
                    text = app.label; textSize = 16f; setTextColor(getColor(R.color.hm_text))
                    setPadding(dp(16), 0, 0, 0)
                })
                // A launch that works shows nothing here. Only an ERROR reply is toasted, in
                // onActivityResult.
                setOnClickListener { send(Space.commandIntent("launch").putExtra("pkg", app.pkg), REQ_LAUNCH) }
            })
        }
        // From the calculator's setup: tell once that the disguise is on and how to open it.
        if (intent.getBooleanExtra(EXTRA_DISGUISE_ENABLED, false)) {
            // The extra is removed so that later redraws of the list do not show the dialog again.
            intent.removeExtra(EXTRA_DISGUISE_ENABLED)
            info(getString(R.string.disguise_enabled_msg), getString(R.string.disguise_calc_how))
        }
    }

    /**
     * Each label is paired with its action. The dialog's index maps straight back into this list,
     * so the labels and the actions cannot drift out of order.
     */
    private fun more() {
        val items = listOf<Pair<Int, () -> Unit>>(
            R.string.change_pin to ::changePin,
            R.string.disguise_title to ::disguise,
            R.string.lock_rule_title to ::lockRule,
            R.string.language to ::language,
            R.string.menu_diagnostics to { startActivity(Intent(this, DiagnosticsActivity::class.java)) },
            R.string.menu_delete_space to ::wipe,
        )
        AlertDialog.Builder(this).setTitle(R.string.more)
            .setItems(items.map { getString(it.first) }.toTypedArray()) { _, which -> items[which].second() }
            .show()
    }

    private fun changePin() {
        // Both PINs go to the space unchecked. The space checks the current PIN and decides
        // whether the new one is accepted.
        val col = column()
        val current = pinField(getString(R.string.pin_hint_current), col)
        val new = pinField(getString(R.string.pin_hint_new), col)
        AlertDialog.Builder(this).setTitle(R.string.change_pin).setView(col)
            .setPositiveButton(R.string.save) { _, _ ->
                send(Space.commandIntent("pin_change").putExtra("pin", current.text.toString())
                    .putExtra("new_pin", new.text.toString()), REQ_PIN_CHANGE)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun disguise() {
        // The order of this list is the order of the dialog items, and the index picked is mapped
        // back through it.
        val modes = listOf(Disguise.CALC to R.string.disguise_calc, Disguise.SPEED to R.string.disguise_speed,
            Disguise.NONE to R.string.disguise_original)
        AlertDialog.Builder(this).setTitle(R.string.disguise_title)
            .setItems(modes.map { getString(it.second) }.toTypedArray()) { _, which ->
                when (modes[which].first) {
                    // The calculator's own setup turns the disguise on once the PIN is right.
                    Disguise.CALC -> startActivity(Intent(this, CalculatorActivity::class.java)
                        .putExtra(CalculatorActivity.EXTRA_SETUP, true))
                    // The speed-test disguise needs a tap code and the current PIN before it can
                    // be switched on.
                    Disguise.SPEED -> speedCode()
                    else -> { Disguise.set(this, Disguise.NONE); toast(getString(R.string.disguise_off_done)) }
                }
            }.show()
    }

    /**
     * The tap code is checked locally against SPEED_CODE because the speed screen has only tiles
     * 1–6. For example, "1279" is refused for its 7 and 9, while "1216" is sent with the PIN for
     * the space to verify.
     */
    private fun speedCode() {
        val col = column()
        val pin = pinField(getString(R.string.pin_hint), col)
        val code = pinField(getString(R.string.speed_setup_first), col)
        AlertDialog.Builder(this).setTitle(R.string.disguise_speed).setView(col)
            .setPositiveButton(R.string.save) { _, _ ->
                val c = code.text.toString()
                if (!c.matches(SPEED_CODE)) { toast(getString(R.string.speed_setup_length)); return@setPositiveButton }
                // The code is kept until the reply "disguise code set", and only then saved and
                // made active.
                pendingCode = c
                send(Space.commandIntent("disguise_code").putExtra("pin", pin.text.toString()).putExtra("new_pin", c),
                    REQ_DISGUISE)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun lockRule() {
        // Times are minutes since midnight. start and end are local variables that the picker
        // callbacks and the save button share.
        val rule = LockRule.get(this)
        var start = rule.startMin
        var end = rule.endMin
        val col = column()
        val on = CheckBox(this).apply { setText(R.string.lock_rule_window); isChecked = rule.enabled }
        col.addView(on)
        val from = Button(this).also { col.addView(it) }
        val to = Button(this).also { col.addView(it) }
        // Rewrites both button captions from the current start and end, after every pick.
        fun label() {
            from.text = getString(R.string.lock_rule_from, LockRule.format(start))
            to.text = getString(R.string.lock_rule_to, LockRule.format(end))
        }
        label()
        from.setOnClickListener {
            // A pick of 23:00 gives start = 1380. The picker opens at the current value (1380 / 60
            // = 23, 1380 % 60 = 0) in 24-hour mode.
            TimePickerDialog(this, { _, h, m -> start = h * 60 + m; label() }, start / 60, start % 60, true).show()
        }
        to.setOnClickListener {
            TimePickerDialog(this, { _, h, m -> end = h * 60 + m; label() }, end / 60, end % 60, true).show()
        }
        AlertDialog.Builder(this).setTitle(R.string.lock_rule_title).setMessage(R.string.lock_rule_msg).setView(col)
            .setPositiveButton(R.string.save) { _, _ ->
                val r = LockRule.Rule(on.isChecked, start, end)
                // An enabled rule that LockRule.isValid rejects is refused locally, and nothing is
                // sent. A disabled rule skips the check.
                if (r.enabled && !LockRule.isValid(r)) { toast(getString(R.string.lock_rule_same)); return@setPositiveButton }
                pendingRule = r
                // The rule's fields travel as extras on the lock_rule command.
                send(LockRule.putExtras(Space.commandIntent("lock_rule"), r), REQ_LOCK_RULE)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * The checked item is the position of the effective language in Lang.TAGS. If that language is
     * not in the list, indexOf gives -1 and no item is checked.
     */
    private fun language() {
        AlertDialog.Builder(this).setTitle(R.string.language)
            .setSingleChoiceItems(Lang.TAGS.map(Lang::label).toTypedArray(), Lang.TAGS.indexOf(Lang.effective(this))) { d, which ->
                Lang.set(this, Lang.TAGS[which])
                d.dismiss()
                // recreate() runs attachBaseContext again, so the new language takes effect on
                // this screen at once.
                recreate()
            }.show()
    }

    /**
     * The wipe is sent only with a PIN. The space checks it, and the reply "wiping" clears this
     * screen.
     */
    private fun wipe() {
        val col = column()
        val pin = pinField(getString(R.string.wipe_pin_hint), col)
        AlertDialog.Builder(this).setTitle(R.string.wipe_title).setMessage(R.string.wipe_msg).setView(col)
            .setPositiveButton(R.string.wipe_forever) { _, _ ->
                send(Space.commandIntent("wipe").putExtra("pin", pin.text.toString()), REQ_WIPE)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // --- Commands ----------------------------------------------------------------------------

    private fun send(intent: Intent, req: Int) {
        // startActivityForResult throws when nothing handles the intent, for example when the
        // command forwarder is missing. The error is then added below the current views instead of
        // crashing.
        runCatching { startActivityForResult(intent, req) }
            .onFailure { text(getString(R.string.err_connect, it.message)) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Set before every branch, so the resume that follows does not call show() over what this
        // reply draws.
        returning = true
        // A finished provisioning redraws at once, so home finds the new space. A cancelled one
        // only toasts.
        if (requestCode == REQ_PROVISION) {
            if (resultCode != RESULT_OK) toast(getString(R.string.setup_incomplete)) else show()
            return
        }
        // Missing data and a missing "result" extra both become "", which is treated as a failed
        // connection.
        val res = data?.getStringExtra("result").orEmpty()
        DebugLog.i(this, "home result req=$requestCode: ${res.take(40)}")
        // Any command can find the space locked. The session is marked closed, and show() then
        // asks for the PIN status again.
        if (res == "ERROR LOCKED") { SpaceSession.markClosed(this); show(); return }
        if (res.isEmpty()) { text(getString(R.string.err_connect_plain)); return }
        // Only the "ERROR " prefix is removed for display: "ERROR Wrong PIN" shows as "Wrong PIN",
        // and any other reply is shown as it is.
        val shown = res.removePrefix("ERROR ")
        when (requestCode) {
            REQ_STATUS -> if (res == "set" || res == "unset") showPinForm(res == "set") else text(shown)
            // data!! holds here: res is non-empty, so data was not null.
            REQ_OPEN -> if (res == "opened") { SpaceSession.markOpen(this); showApps(data!!) } else toast(shown)
            REQ_LIST -> if (data!!.hasExtra("pkgs")) showApps(data) else text(shown)
            REQ_PIN_CHANGE -> toast(if (res == "pin changed") getString(R.string.pin_changed) else shown)
            REQ_DISGUISE -> if (res == "disguise code set") {
                // The code chosen in speedCode() is stored and activated only now that the space
                // has accepted it.
                val code = pendingCode!!
                Disguise.saveSpeedCode(this, code)
                Disguise.set(this, Disguise.SPEED, code)
                info(getString(R.string.speed_enabled_msg), getString(R.string.speed_how))
            } else toast(shown)
            REQ_LOCK_RULE -> if (res == "lock rule saved") {
                LockRule.save(this, pendingRule!!)
                toast(getString(R.string.lock_rule_saved))
            } else toast(shown)
            // The session is closed and the column reduced to the title and the deleting message,
            // since the space is going away.
            REQ_WIPE -> if (res == "wiping") {
                SpaceSession.markClosed(this)
                clear(); text(getString(R.string.deleting_space))
            } else toast(shown)
            // A successful launch needs no UI.
            REQ_LAUNCH -> if (res.startsWith("ERROR")) toast(shown)
        }
    }

    // --- Views -------------------------------------------------------------------------------

    private fun clear() {
        // Every screen starts from the app title, which is why redraws always begin here.
        body.removeAllViews()
        text(getString(R.string.app_name), 24f, bold = true)
    }

    /**
     * Bold text uses the primary text color and plain text the secondary one.
     */
    private fun text(s: String, size: Float = 15f, bold: Boolean = false) {
        body.addView(TextView(this).apply {
            text = s; textSize = size
            setTextColor(getColor(if (bold) R.color.hm_text else R.color.hm_text_secondary))
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(6), 0, dp(6))
        })
    }

    private fun button(label: String, onClick: () -> Unit) {
        // A full-width button (-1) with 12dp above it, added to the main column.
        body.addView(actionButton(label, onClick), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }

    /**
     * Has no layout params of its own, so inside the action row each button takes its content's
     * size.
     */
    private fun actionButton(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
    }

    /**
     * The field adds itself to the parent, by default the main column, and is also returned so the
     * caller can read it later. It takes digits only, and they are masked.
     */
    private fun pinField(hint: String, parent: LinearLayout = body) = EditText(this).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        parent.addView(this)
    }

    private fun info(title: String, how: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(how).setPositiveButton(R.string.got_it, null).show()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * Converts dp to pixels and truncates: 20dp at density 2.625 is 52.5, which becomes 52.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Each command has its own request code, so onActivityResult can tell which reply it got.
     */
    companion object {
        const val EXTRA_DISGUISE_ENABLED = "com.calvovex.extra.DISGUISE_ENABLED"
        private const val REQ_STATUS = 1
        private const val REQ_OPEN = 2
        private const val REQ_LIST = 3
        private const val REQ_LAUNCH = 4
        private const val REQ_PIN_CHANGE = 5
        private const val REQ_DISGUISE = 6
        private const val REQ_LOCK_RULE = 7
        private const val REQ_WIPE = 8
        private const val REQ_PROVISION = 9
        // Kotlin's matches() needs the whole string to match, so a PIN is 4 to 12 digits and
        // nothing else.
        private val PIN = Regex("\\d{4,12}")
        // 4 to 8 taps, using only the digits 1–6, one for each speed-test tile.
        private val SPEED_CODE = Regex("[1-6]{4,8}")
    }
}
