/*
 * Builds a rounded card that steps through a fixed list of picture, title and text pages, showing
 * one at a time. show is the one place that sets index and redraws the picture, the texts and the
 * dot row; init calls it for page 0. Both touch handlers share downX, downY and swiping. A mostly
 * horizontal drag past the touch slop is claimed from the children and the parent. On release, a
 * drag over 40 dp moves one page and a plain tap advances one.
 */
package com.calvovex

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * In-app onboarding carousel. Swipe (or tap) changes one step at a time -- picture on top,
 * a short title + text, and dot indicators that jump to any step.
 */
class GuideCarousel(context: Context) : LinearLayout(context) {

    /**
     * Each entry holds an image, a title string and a body string resource; list order sets page
     * order, and pages.size sets how many dots show draws.
     */
    private val pages = listOf(
        Triple(R.drawable.guide_1, R.string.guide_1_title, R.string.guide_1_text),
        Triple(R.drawable.guide_2, R.string.guide_2_title, R.string.guide_2_text),
        Triple(R.drawable.guide_3, R.string.guide_3_title, R.string.guide_3_text),
        Triple(R.drawable.guide_4, R.string.guide_4_title, R.string.guide_4_text),
    )

    private val image = ImageView(context).apply { adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER }
    private val title = TextView(context).apply {
        textSize = 17f; typeface = Typeface.DEFAULT_BOLD
        setTextColor(context.getColor(R.color.hm_text)); gravity = Gravity.CENTER
    }
    private val body = TextView(context).apply {
        textSize = 14f; setLineSpacing(0f, 1.25f)
        setTextColor(context.getColor(R.color.hm_text_secondary)); gravity = Gravity.CENTER
        minLines = 3
    }
    private val dots = LinearLayout(context).apply { gravity = Gravity.CENTER }

    /**
     * Page now shown; show keeps it within 0 until pages.size.
     */
    private var index = 0
    private var downX = 0f
    private var downY = 0f
    /**
     * Set once a drag counts as horizontal. On release it decides between a page swipe and a tap.
     */
    private var swiping = false
    /**
     * Platform minimum travel in pixels before movement counts as a drag, so small finger jitter
     * stays a tap.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(context.getColor(R.color.hm_card))
        }
        setPadding(dp(18), dp(16), dp(18), dp(14))

        val header = TextView(context).apply {
            text = context.getString(R.string.guide_header)
            textSize = 15f; setTextColor(context.getColor(R.color.hm_accent))
            typeface = Typeface.DEFAULT_BOLD
        }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, dp(150)).apply {
            topMargin = dp(12)
        })
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6)
        })
        addView(dots, LayoutParams(LayoutParams.MATCH_PARENT, dp(28)).apply { topMargin = dp(8) })

        val hint = TextView(context).apply {
            text = context.getString(R.string.guide_swipe)
            textSize = 12f; gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.hm_text_secondary))
        }
        addView(hint, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Fills the image, texts and dots before first layout; without it the card starts empty.
        show(0)
    }

    private fun show(i: Int) {
        // Adding pages.size before % wraps both ways: with 4 pages, i = -1 gives 3 and i = 4 gives
        // 0.
        index = (i + pages.size) % pages.size
        val (img, t, b) = pages[index]
        image.setImageResource(img)
        title.text = context.getString(t)
        body.text = context.getString(b)
        // Dots are rebuilt on every call rather than recolored, so only the current one gets the
        // accent color and the 10 dp size.
        dots.removeAllViews()
        for (p in pages.indices) {
            val dot = View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(context.getColor(if (p == index) R.color.hm_accent else R.color.hm_track))
                }
                // A dot consumes its own click and jumps straight to that page instead of the
                // card's tap-to-advance.
                setOnClickListener { show(p) }
            }
            dots.addView(dot, LayoutParams(dp(if (p == index) 10 else 8), dp(if (p == index) 10 else 8)).apply {
                marginStart = dp(5); marginEnd = dp(5)
            })
        }
    }

    // Disallow the parent to steal horizontal swipes while this is being dragged.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; swiping = false }
            MotionEvent.ACTION_MOVE -> {
                // Claims the gesture only when horizontal travel passes slop and exceeds vertical
                // travel, so vertical scrolling stays with the parent.
                if (abs(ev.x - downX) > slop && abs(ev.x - downX) > abs(ev.y - downY)) {
                    swiping = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    // Returning true takes the rest of the gesture from any child, such as a dot,
                    // and sends it to onTouchEvent.
                    return true
                }
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Reached when no child took the down event, so the start point is recorded here too.
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y }
            MotionEvent.ACTION_MOVE -> {
                if (abs(ev.x - downX) > slop && abs(ev.x - downX) > abs(ev.y - downY)) {
                    swiping = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - downX
                // A left drag (dx < 0) goes forward and a right drag goes back; e.g. dx = -60 dp
                // moves from page 1 to page 2, while a swipe of 40 dp or less changes nothing.
                if (swiping && abs(dx) > dp(40)) show(if (dx < 0) index + 1 else index - 1)
                else if (!swiping) show(index + 1) // plain tap advances too
                // Cleared on release so the next gesture starts as a tap unless it drags.
                swiping = false
            }
        }
        // Always true, so the card keeps getting the move and up events of any gesture whose down
        // reached it.
        return true
    }

    /**
     * Converts dp to whole pixels by truncating; at density 2.75, dp(18) = 49.5 becomes 49.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
