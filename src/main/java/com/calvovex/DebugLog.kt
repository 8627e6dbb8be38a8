package com.calvovex

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.WindowInsets

object DebugLog {
    fun i(ctx: Context, msg: String) {
        Log.i("SecondSpace", "${ctx.javaClass.simpleName}: $msg")
    }
}

/** Pads the activity's content by the system bars, so nothing is drawn under them. */
fun fitSystemBars(activity: Activity) {
    activity.findViewById<View>(android.R.id.content)?.setOnApplyWindowInsetsListener { v, insets ->
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
    }
}
