/*
 * Runs a working calculator that also serves as a PIN entry point for a hidden space. Key presses
 * build the display-symbol string in expr, refresh() evaluates it live, and equals() shows the
 * result. When the typed expression is a 4–12 digit PIN, optionally ending "+0", equals() also
 * sends an unlock command through startActivityForResult. onActivityResult then either turns on
 * the calculator disguise (setup mode) or opens the space through MainActivity (normal mode).
 * Before building the UI, onCreate sends the user elsewhere whenever the space or account state
 * makes the calculator unneeded.
 */
package com.calvovex

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * 计算器伪装界面。两种模式：
 *  - setup 模式（EXTRA_SETUP=true）：用于设置伪装，PIN 解锁成功后开启伪装。
 *  - 普通模式：作为隐私空间入口。
 * 两种模式下算式都会正常计算；若按 = 的算式是纯数字 PIN（可带结尾 "+0"），则同时尝试解锁。
 */
class CalculatorActivity : Activity() {

    /**
     * Holds the expression with the display glyphs −, × and ÷ rather than ASCII, because
     * evaluate() only tokenizes those glyphs.
     */
    private val expr = StringBuilder()
    private lateinit var exprView: TextView
    private lateinit var resultView: TextView
    private var equalsKey: TextView? = null   // setup 模式高亮引导用
    private var hintView: TextView? = null    // setup 模式下方说明（回显解锁结果 / 引导）
    /**
     * Set after "=", so the next digit or "." starts a new expression while an operator or "%"
     * continues from the shown result.
     */
    private var justEvaluated = false
    private var setupMode = false
    // 本次尝试解锁的密码，解锁成功后同步到账号
    private var triedPin: String? = null

    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exits at once inside the space, before the mode is read or any redirect happens.
        if (Space.isInsideSpace(this)) { finish(); return }
        setupMode = intent.getBooleanExtra(EXTRA_SETUP, false)
        // 非 setup 模式且没有隐私空间：关闭伪装，回主界面。
        if (!setupMode && Space.findSpaceProfile(this) == null) {
            Disguise.set(this, Disguise.NONE)
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }
        if (!setupMode && SpaceSession.isOpen()) { openHidMe(); return } // 隐私空间已开：直接进入
        // In both modes, any failed account check opens MainActivity instead of the calculator.
        if (!Account.isLoggedIn(this) || Account.mustUpdate(this) || Account.isExpired(this)) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        window.statusBarColor = BG
        window.navigationBarColor = BG
        fitSystemBars(this)
        setContentView(buildUi())
    }

    private fun buildUi(): LinearLayout {
        // The 19 labels fill a 4-column grid row by row, so the last row holds only "0", "." and
        // "=".
        val keys = listOf(
            "C", "⌫", "%", "÷",
            "7", "8", "9", "×",
            "4", "5", "6", "−",
            "1", "2", "3", "+",
            "0", ".", "="
        )
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        exprView = TextView(this).apply {
            textSize = 30f
            setTextColor(Color.parseColor("#B0B0B0"))
            gravity = Gravity.END or Gravity.BOTTOM
            maxLines = 2
        }
        resultView = TextView(this).apply {
            textSize = 52f
            setTextColor(Color.WHITE)
            gravity = Gravity.END
            maxLines = 1
            text = "0"
        }
        // Height 0 with weight 1 gives the expression view all leftover space, which pushes the
        // result and keypad to the bottom.
        root.addView(exprView, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(resultView, LinearLayout.LayoutParams(-1, -2).apply {
            bottomMargin = dp(20)
        })

        val grid = GridLayout(this).apply {
            columnCount = 4
            rowCount = 5
        }
        keys.forEachIndexed { i, label ->
            val bg = when {
                label == "=" -> Color.parseColor("#FF8A00")
                label in OPS || label == "%" -> Color.parseColor("#3A3A3C")
                label == "C" || label == "⌫" -> Color.parseColor("#4A4A4C")
                else -> Color.parseColor("#2A2A2C")
            }
            val fg = if (label in OPS) Color.parseColor("#FF9F2E") else Color.WHITE
            val tv = TextView(this).apply {
                text = label
                textSize = 26f
                gravity = Gravity.CENTER
                setTextColor(fg)
                background = GradientDrawable().apply {
                    cornerRadius = dp(40).toFloat()
                    setColor(bg)
                }
                setOnClickListener { press(label) }
            }
            if (label == "=") equalsKey = tv
            val row = i / 4
            val col = i % 4
            // In the last row, index arithmetic alone would put "=" (index 18) in column 2.
            // Instead "0" spans columns 0–1, "." takes column 2 and "=" takes column 3.
            val p = if (row < 4) Pair(col, 1)
                else if (label == "0") Pair(0, 2)
                else if (label == ".") Pair(2, 1)
                else Pair(3, 1)
            // Width 0 lets the column weights size the keys, and the weight equals the span, so
            // the double-width "0" key gets twice the share.
            grid.addView(tv, GridLayout.LayoutParams(
                GridLayout.spec(row, 1f),
                GridLayout.spec(p.first, p.second, p.second.toFloat())
            ).apply {
                width = 0
                height = dp(76)
                setMargins(dp(6), dp(6), dp(6), dp(6))
            })
        }
        root.addView(grid, LinearLayout.LayoutParams(-1, -2))
        if (setupMode) addSetupGuide(root)
        return root
    }

    /** setup 模式：让 “=” 键描边并脉冲引导点击，底部加提示条与返回按钮。 */
    private fun addSetupGuide(root: LinearLayout) {
        equalsKey?.let { eq ->
            eq.background = GradientDrawable().apply {
                cornerRadius = dp(40).toFloat()
                setColor(Color.parseColor("#FF8A00"))
                setStroke(dp(3), Color.WHITE)
            }
            ObjectAnimator.ofPropertyValuesHolder(
                eq,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.1f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.75f)
            ).apply {
                duration = 700
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
            }.start()
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Color.parseColor("#1F2A29"))
            }
            setPadding(dp(16), dp(14), dp(16), dp(10))
            // Kept in a field so onActivityResult can put unlock errors above the guide text.
            hintView = TextView(context).apply {
                text = getString(R.string.calc_setup_hint)
                textSize = 15f
                setLineSpacing(0f, 1.2f)
                setTextColor(Color.parseColor("#FFB74D"))
                gravity = Gravity.CENTER
            }.also { addView(it) }
            addView(TextView(context).apply {
                text = getString(R.string.back)
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#B0B0B0"))
                setPadding(0, dp(10), 0, dp(4))
                setOnClickListener { finish() }
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }

    private fun press(k: String) {
        when (k) {
            "C" -> { expr.clear(); justEvaluated = false; refresh(); return }
            "⌫" -> {
                if (expr.isNotEmpty()) expr.setLength(expr.length - 1)
                refresh(); return
            }
            "=" -> { equals(); return }
        }
        // After "=", a result of "12" followed by "+" becomes "12+", while "7" replaces it with
        // "7".
        if (justEvaluated && k !in OPS && k != "%") expr.clear()
        justEvaluated = false
        if (k in OPS) {
            // A new operator replaces a trailing one, so "5+" followed by "×" becomes "5×". On an
            // empty expression only "−" is accepted, as a leading sign.
            if (expr.isEmpty() || expr.last().toString() in OPS) {
                if (expr.isNotEmpty()) expr.setLength(expr.length - 1) else if (k != "−") return
            }
        }
        expr.append(k)
        refresh()
    }

    private fun refresh() {
        exprView.text = expr
        // If evaluate() returns null, the previous result stays on screen. This happens for an
        // unparsable string or a division by zero.
        resultView.text = if (expr.isEmpty()) "0"
            else evaluate(expr.toString())?.let { format(it) } ?: resultView.text
    }

    private fun equals() {
        val s = expr.toString()
        // 算式能算就显示结果；若算式本身是 PIN（可带 +0），再尝试解锁。
        evaluate(s)?.let {
            // Runs only when the expression evaluates. Otherwise "=" changes nothing.
            exprView.text = "$s ="
            resultView.text = format(it)
            // The result's ASCII minus becomes the display minus that evaluate() reads.
            expr.clear(); expr.append(format(it).replace(",", "").replace("-", "−"))
            justEvaluated = true
            // The PIN comes from the typed string, not from the result. "0123+0" evaluates to 123
            // but still tries the PIN "0123".
            pinCandidate(s)?.let(::tryUnlock)
        }
    }

    // 4–12 位纯数字 PIN，可带结尾 +0。
    private fun pinCandidate(input: String): String? = Regex("^(\\d{4,12})(\\+0)?$").find(input)?.groupValues?.get(1)

    private fun tryUnlock(pin: String) {
        // Stored so onActivityResult can sync the exact PIN that was tried. If starting the
        // command throws, the error is swallowed and no result arrives.
        triedPin = pin
        try {
            startActivityForResult(Space.commandIntent("unlock").putExtra("pin", pin), REQ_UNLOCK)
        } catch (_: Throwable) {}
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_UNLOCK) return
        // A missing result extra becomes "", so the checks below need no null handling.
        val res = data?.getStringExtra("result").orEmpty()
        if (setupMode) {
            // setup：只有 unlock 返回 opened 才开启伪装，否则在提示条回显错误。
            if (resultCode == Activity.RESULT_OK && res == "opened") {
                DebugLog.i(this, "calc setup: PIN ok -> disguise on")
                Disguise.set(this, Disguise.CALC)
                triedPin?.let { Account.syncPin(this, it, false) }
                SpaceSession.markOpen(this)
                startActivity(Intent(this, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_DISGUISE_ENABLED, true))
                finish()
                overridePendingTransition(0, 0)
                return
            }
            // Strips the "ERROR " prefix from the code. An empty result shows the connection error
            // text, followed by the guide hint again.
            val base = res.removePrefix("ERROR ").ifEmpty { getString(R.string.err_connect_plain) }
            hintView?.text = base + "\n\n" + getString(R.string.calc_setup_hint)
        } else {
            // 普通模式：解锁成功则同步 PIN 与伪装状态，并打开隐私空间。
            DebugLog.i(this, "calc unlock: " + if (resultCode == Activity.RESULT_OK && !res.startsWith("ERROR")) "ok" else "no")
            // A failed unlock in normal mode gives no feedback, and the calculator stays as it is.
            if (resultCode == Activity.RESULT_OK && !res.startsWith("ERROR")
                && res != "ERROR UNSET" && res != "ERROR LOCKED") {
                triedPin?.let { Account.syncPin(this, it, false) }
                Account.syncDisguise(this, Disguise.CALC, null, false)
                SpaceSession.markOpen(this)
                openHidMe()
            }
        }
    }

    /**
     * Opens MainActivity with the FROM_DISGUISE flag, then closes with no transition animation.
     */
    private fun openHidMe() {
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("com.calvovex.extra.FROM_DISGUISE", true))
        finish()
        overridePendingTransition(0, 0)
    }

    private fun format(v: BigDecimal): String {
        // Rounds to 12 significant digits with HALF_UP, so 1÷3 shows 0.333333333333 and 2.50 shows
        // 2.5.
        val s = v.round(MathContext(12, RoundingMode.HALF_UP)).stripTrailingZeros()
        // Whole numbers are printed through BigInteger, so 100, which stripTrailingZeros turns
        // into 1E+2, shows as "100" and not in exponent form.
        return if (s.scale() <= 0) s.toBigInteger().toString() else s.toPlainString()
    }

    // 支持 % 后缀（20% = 0.2）；× ÷ 优先于 + −。无法解析或计算时返回 null。
    private fun evaluate(s: String): BigDecimal? {
        return try {
            // Joining the tokens must rebuild the input exactly. Any character outside these
            // patterns, such as an ASCII "-", therefore makes evaluate() return null.
            val toks = Regex("\\d*\\.?\\d+%?|\\d+\\.%?|[+−×÷]").findAll(s).map { it.value }.toMutableList()
            if (toks.joinToString("") != s || toks.isEmpty()) return null
            // Folds a leading "−" into the first number as ASCII "-", so "−5×2" tokenizes as
            // ["-5", "×", "2"]. A lone "−" leaves no tokens, throws, and returns null.
            if (toks.first() == "−") { toks.removeAt(0); toks[0] = "-" + toks[0] }
            // Drops a trailing operator so the live preview for "12+" still shows 12.
            if (toks.last() in OPS) toks.removeAt(toks.size - 1)
            // Numbers and operators must alternate: "1.2.3" splits into two numbers with none
            // between them.
            if (toks.withIndex().any { (j, t) -> (t in OPS) != (j % 2 == 1) }) return null
            // Precedence is handled in two passes. "×" and "÷" fold into the last entry of nums at
            // once, while "+" and "−" are saved in adds and their right operand is pushed. For
            // "2+3×4", nums becomes [2, 3] and then [2, 12], giving 14.
            val nums = mutableListOf(parseNumber(toks[0]))
            val adds = mutableListOf<String>()
            var i = 1
            while (i + 1 < toks.size) {
                val op = toks[i]; val r = parseNumber(toks[i + 1])
                when (op) {
                    "×" -> nums[nums.size - 1] = nums.last().multiply(r)
                    "÷" -> nums[nums.size - 1] = nums.last().divide(r, MathContext(20))
                    else -> { adds.add(op); nums.add(r) }
                }
                i += 2
            }
            var result = nums[0]
            // Applies the saved additions and subtractions from left to right, so "10−2−3" gives
            // 5.
            adds.forEachIndexed { idx, op ->
                result = if (op == "+") result.add(nums[idx + 1]) else result.subtract(nums[idx + 1])
            }
            result
        } catch (_: Throwable) { null }
    }

    /**
     * "20%" becomes 20 ÷ 100 = 0.2. Dividing by 100 always terminates, so no MathContext is
     * needed.
     */
    private fun parseNumber(s: String): BigDecimal =
        if (s.endsWith("%")) BigDecimal(s.dropLast(1)).divide(BigDecimal(100)) else BigDecimal(s)

    /**
     * Converts density-independent units to pixels, truncating any fraction.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_SETUP = "com.calvovex.extra.CALC_SETUP"
        // onActivityResult ignores any result whose request code is not this one.
        private const val REQ_UNLOCK = 201
        private val BG = Color.parseColor("#000000")
        // Display glyphs only. An ASCII "-" appears only inside a number token, after a leading
        // sign is folded in.
        private val OPS = setOf("+", "−", "×", "÷")
    }
}
