package com.calvovex.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The alarm that [SpaceVisibility.open] sets: closes the open space once it should, else checks again later. */
class SpaceWatchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!SpaceVisibility.isOpen(context)) return
        if (SpaceVisibility.shouldAutoClose(context)) SpaceVisibility.log("auto-close: " + SpaceVisibility.close(context))
        else SpaceVisibility.scheduleWatch(context)
    }
}
