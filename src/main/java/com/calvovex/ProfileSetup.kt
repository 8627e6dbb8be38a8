/*
 * Configures the space from inside it, as an ordered list of independent steps. Each step is run
 * through runCatching, so a failure becomes a "FAILED" line and the later steps still run. It
 * enables the profile and the command activity, adds a cross-profile filter for the command
 * action, enables each store package, and lets this package work across profiles.
 */
package com.calvovex

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import com.calvovex.profile.ProfileCommandActivity

/**
 * Runs inside the space as its profile owner. One line per step; a failing step is reported and
 * the rest still run.
 */
object ProfileSetup {
    /**
     * The result has 4 lines plus one per entry in Space.STORE_PACKAGES, always in the order the
     * steps are listed.
     */
    fun run(ctx: Context): List<String> {
        val dpm = Space.dpm(ctx)
        val admin = Space.admin(ctx)
        return listOf(
            step("profile enabled") { dpm.setProfileEnabled(admin) },
            step("command activity enabled") {
                ctx.packageManager.setComponentEnabledSetting(
                    ComponentName(ctx, ProfileCommandActivity::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            },
            step("command forwarder") {
                dpm.addCrossProfileIntentFilter(admin,
                    IntentFilter(Space.ACTION_COMMAND).apply { addCategory(Intent.CATEGORY_DEFAULT) },
                    DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT)
            },
        ) + Space.STORE_PACKAGES.map { p -> step("store $p enabled") { dpm.enableSystemApp(admin, p) } } +
            step("cross-profile packages") { dpm.setCrossProfilePackages(admin, setOf(ctx.packageName)) }
    }

    /**
     * A success becomes "OK <name>". Any Throwable from the block becomes "FAILED <name>: "
     * followed by the exception's toString().
     */
    private fun step(name: String, block: () -> Unit): String =
        runCatching(block).fold({ "OK $name" }, { "FAILED $name: $it" })
}
