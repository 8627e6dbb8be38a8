package com.calvovex

import android.app.Activity

class SpeedTestActivity : Activity()
