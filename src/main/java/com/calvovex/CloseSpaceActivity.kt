/*
 * Closes the space through a short-lived activity. onCreate marks the session closed with
 * SpaceSession.markClosed and then launches the intent from Space.commandIntent("close") for a
 * result. onActivityResult logs the returned "result" extra, optionally removes the app's other
 * tasks, and finishes without animation. start opens this activity in a fresh, cleared task and
 * carries the close-HidMe choice as an extra, and closeHidMeScreens walks the app's own task list.
 */
package com.calvovex

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * 關閉空間用的 stub：
 *   1. 先標記 closed；
 *   2. 再 startActivityForResult 送出 close 指令給空間。
 *
 * 收到結果後，若有要求，一併關閉其他 HidMe 工作畫面。
 */
class CloseSpaceActivity : Activity() {

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Lang.wrap(newBase))

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is skipped when restoring from saved state, so a recreated activity does not send
        // the close command a second time.
        if (savedInstanceState == null) {
            SpaceSession.markClosed(this)
            // If launching throws, for example when nothing resolves the intent, the stub logs and
            // finishes instead of waiting for a result that will never come.
            runCatching { startActivityForResult(Space.commandIntent("close"), 1) }
                .onFailure {
                    Log.w("SecondSpace", "close failed: $it")
                    finish()
                }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        DebugLog.i(this, "close: ${data?.getStringExtra("result")}")
        // The flag comes from the intent that start() built and defaults to false.
        if (intent.getBooleanExtra(EXTRA_CLOSE_HIDME, false)) {
            // Passing this activity's own taskId keeps its task alive until the finish() below.
            closeHidMeScreens(this, taskId)
            DebugLog.i(this, "close: HidMe screens closed")
        }
        finish()
        // Zero resources suppress the exit animation, matching FLAG_ACTIVITY_NO_ANIMATION on
        // entry.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val EXTRA_CLOSE_HIDME = "com.calvovex.extra.CLOSE_HIDME"
        fun start(context: Context, closeHidMe: Boolean = false) {
            // NEW_TASK lets a non-Activity context start this screen, and CLEAR_TASK clears any
            // existing task for it first.
            context.startActivity(
                Intent(context, CloseSpaceActivity::class.java)
                    .putExtra(EXTRA_CLOSE_HIDME, closeHidMe)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
        }

        /**
         * Task ids are never -1, so with the default every one of the app's tasks is removed.
         */
        fun closeHidMeScreens(context: Context, exceptTaskId: Int = -1) {
            val am = context.getSystemService(ActivityManager::class.java) ?: return
            for (task in am.appTasks ?: emptyList()) {
                // Each task is wrapped on its own, so one failing task (for example, one already
                // gone) does not stop the loop.
                runCatching {
                    if (task.taskInfo.taskId != exceptTaskId) {
                        task.finishAndRemoveTask()
                    }
                }
            }
        }
    }
}
