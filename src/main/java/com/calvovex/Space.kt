package com.calvovex

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.CrossProfileApps
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/**
 * The space: a managed profile of this user that this app owns. The main side reaches it only
 * through command intents, which the system's cross-profile forwarder carries into the space.
 */
object Space {
    const val ACTION_COMMAND = "com.calvovex.action.SPACE_COMMAND"

    /** App stores the space needs to install and update apps (Play Store and its services). */
    val STORE_PACKAGES = listOf("com.android.vending", "com.google.android.gms")

    fun dpm(ctx: Context): DevicePolicyManager = ctx.getSystemService(DevicePolicyManager::class.java)!!

    fun admin(ctx: Context) = ComponentName(ctx, SpaceAdminReceiver::class.java)

    /** Inside the space this app is the profile owner. */
    fun isInsideSpace(ctx: Context) = dpm(ctx).isProfileOwnerApp(ctx.packageName)

    /** The other profile of this user where this app is installed, else null. */
    fun findSpaceProfile(ctx: Context): UserHandle? =
        ctx.getSystemService(CrossProfileApps::class.java)!!.targetUserProfiles.firstOrNull()

    /** The user's profiles other than this one and the space. */
    fun otherProfiles(ctx: Context): List<UserHandle> =
        ctx.getSystemService(UserManager::class.java)!!.userProfiles -
            setOfNotNull(Process.myUserHandle(), findSpaceProfile(ctx))

    fun commandIntent(cmd: String): Intent = Intent(ACTION_COMMAND)
        .putExtra("cmd", cmd)
        .putExtra(Lang.EXTRA_LOCALE, Lang.current)

    /** True when something answers the command action here (in the main profile, the forwarder). */
    fun commandForwarderPresent(ctx: Context) =
        ctx.packageManager.queryIntentActivities(commandIntent("ping"), 0).isNotEmpty()

    fun isHuawei() = Build.MANUFACTURER.lowercase() in setOf("huawei", "honor")
}
