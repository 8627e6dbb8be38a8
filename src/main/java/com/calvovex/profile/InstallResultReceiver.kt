/*
 * Receives the installer's result broadcasts for the install and uninstall requests made by Cloner
 * and records the outcome with Cloner.setStatus. If a listener is registered, the listener gets
 * the result, including any confirmation intent. Otherwise the receiver launches the confirmation
 * screen itself.
 */
package com.calvovex.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a package name are dropped.
        val pkg = intent.getStringExtra("pkg") ?: return
        // A missing status counts as STATUS_FAILURE, so it reaches the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // The installer sends this intent only when user confirmation is needed.
        val confirm = intent.getParcelableExtra<Intent?>(Intent.EXTRA_INTENT)
        val removed = intent.getBooleanExtra("uninstall", false)

        Log.i("SecondSpace", "install result $pkg status=$status msg=$msg")

        // Reads the volatile field once, so the null check and the call use the same listener.
        val active = Cloner.listener
        if (active != null) {
            Cloner.setStatus(context, pkg,
                if (removed && status == PackageInstaller.STATUS_SUCCESS) "removed" else statusName(status, msg))
            active(pkg, status, msg, confirm)
            return
        }

        // Without a listener, the receiver itself has to start any confirmation the installer asks
        // for.
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Cloner.setStatus(context, pkg, "waiting_user_confirmation")
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // Activity.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let(context::startActivity)
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Cloner.setStatus(context, pkg, if (removed) "removed" else "installed")
            }
            else -> Cloner.setStatus(context, pkg, "failed($status): $msg")
        }
    }
}
