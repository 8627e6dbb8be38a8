package com.calvovex

import android.app.Activity

class MainActivity : Activity() {
    data class SpaceApp(val pkg: String, val label: String)
}
