/*
 * Handles the admin policy compliance step: runs ProfileSetup, reports success, then closes.
 */
package com.calvovex.provision

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.calvovex.ProfileSetup

class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SecondSpace", "ADMIN_POLICY_COMPLIANCE")
        // Must return before setResult lets the provisioning flow continue.
        ProfileSetup.run(this)
        setResult(Activity.RESULT_OK)
        finish()
    }
}
