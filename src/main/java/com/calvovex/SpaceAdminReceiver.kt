package com.calvovex

import android.app.admin.DeviceAdminReceiver

/** The device-admin component that owns the space ([Space.admin]). */
class SpaceAdminReceiver : DeviceAdminReceiver()
