/*
 * Answers the provisioning flow's mode request at once, with no UI, by choosing a managed profile.
 */
package com.calvovex.provision

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

class GetProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Always ask the provisioning flow to create a managed profile.
        val result = Intent()
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                      DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE)
        // Set before finish() so the result reaches the launching flow.
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
