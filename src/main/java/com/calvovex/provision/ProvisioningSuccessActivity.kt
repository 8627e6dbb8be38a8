/*
 * Handles the provisioning-successful callback by running ProfileSetup and closing, with no result
 * set.
 */
package com.calvovex.provision

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.calvovex.ProfileSetup

class ProvisioningSuccessActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SecondSpace", "PROVISIONING_SUCCESSFUL")
        // PolicyComplianceActivity runs the same setup.
        ProfileSetup.run(this)
        finish()
    }
}
