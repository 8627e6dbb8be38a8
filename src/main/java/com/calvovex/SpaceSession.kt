package com.calvovex

import android.content.Context

/** The main side's knowledge, for this process, that the space is unlocked. */
object SpaceSession {
    @Volatile private var open = false

    fun isOpen() = open

    fun markOpen(ctx: Context) {
        open = true
        DebugLog.i(ctx, "session: open")
    }

    fun markClosed(ctx: Context) {
        open = false
        DebugLog.i(ctx, "session: closed")
    }
}
