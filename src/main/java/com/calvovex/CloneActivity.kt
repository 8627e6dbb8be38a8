/*
 * Lists the user's non-system launcher apps from the main profile next to the apps already in the
 * space profile, and lets the user add, update or delete them by sending command intents with
 * startActivityForResult. refresh sends "versions", onActivityResult parses the reply and calls
 * rebuild, which fills rows for RowAdapter. Clicks queue packages in pendingQueue, and cloneNext
 * sends one "clone" per package, continuing as results arrive. The busy flag makes refresh,
 * uninstall and enqueue wait while a command is outstanding. LauncherApps callbacks for the space
 * profile trigger a batched refresh.
 */
package com.calvovex

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

// Clone main-profile apps into the Second Space from inside the space.
class CloneActivity : Activity() {

    // A row is an installed app (with its main-vs-space version state) or a section
    // header separating the two groups.
    private enum class State { NOT_IN_SPACE, UPDATE_AVAILABLE, IN_SPACE }

    /**
     * State comes only from the two version codes. Main 12 and space 10 give UPDATE_AVAILABLE. No
     * space version gives NOT_IN_SPACE. Main null (not installed in main) or space 15 against main
     * 12 give IN_SPACE.
     */
    private class Row(
        val info: LauncherActivityInfo,
        val mainVersion: Long?,
        val spaceVersion: Long?,
        val needsPlay: Boolean = false, // Play-licensed app on a device without Google Play services
    ) {
        val pkg: String get() = info.componentName.packageName
        val state: State
            get() = when {
                spaceVersion == null -> State.NOT_IN_SPACE
                mainVersion != null && spaceVersion < mainVersion -> State.UPDATE_AVAILABLE
                else -> State.IN_SPACE
            }
    }

    // All app rows, without the section headers.
    private fun getAppRows(): List<Row> =
        rows.mapNotNull { it as? Row }

    /**
     * Created once in onCreate with fixed text; only its view is kept here.
     */
    private lateinit var header: TextView
    /**
     * Shown only when rebuild counts at least one outdated space app; its label carries that
     * count.
     */
    private lateinit var updateAll: Button
    /**
     * The list's positions index straight into this list, so the click listener and RowAdapter
     * tell headers from apps by their runtime type.
     */
    private val rows = mutableListOf<Any>() // header String or Row
    private val adapter = RowAdapter()
    // Queue + busy flag serialize the commands sent to the space.
    private val pendingQueue = ArrayDeque<String>()
    /**
     * Set to true just before each send and cleared in onActivityResult, or in send when the
     * launch fails.
     */
    private var busy = false
    /**
     * Stays null only until onCreate, which finishes the activity when no space profile is found.
     */
    private var profile: android.os.UserHandle? = null
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * While true, a delayed refresh is already pending and further requests are absorbed.
     */
    private var refreshScheduled = false
    // True when Google Play services are missing — apps licensed via Play
    // (pairip) are then flagged with a hint.
    private val noGooglePlay: Boolean by lazy {
        // getApplicationInfo throws when the package is absent, so isFailure means missing; lazy
        // means the lookup runs once, on first use in rebuild.
        runCatching { packageManager.getApplicationInfo("com.google.android.gms", 0) }.isFailure
    }

    // Re-read state whenever apps in the space profile are installed/removed/changed.
    private val callback = object : LauncherApps.Callback() {
        override fun onPackageAdded(packageName: String, user: android.os.UserHandle) { onChange(user) }
        override fun onPackageRemoved(packageName: String, user: android.os.UserHandle) { onChange(user) }
        override fun onPackageChanged(packageName: String, user: android.os.UserHandle) { onChange(user) }
        override fun onPackagesAvailable(p: Array<out String>, user: android.os.UserHandle, r: Boolean) { onChange(user) }
        override fun onPackagesUnavailable(p: Array<out String>, user: android.os.UserHandle, r: Boolean) { onChange(user) }
        private fun onChange(user: android.os.UserHandle) {
            // Callbacks for any other user, such as the main profile, are ignored.
            if (user == profile) scheduleRefresh()
        }
    }

    // Batch bursts of callbacks.
    private fun scheduleRefresh() {
        // For example, five callbacks within 800 ms lead to a single refresh.
        if (refreshScheduled) return
        refreshScheduled = true
        // The flag is cleared before refresh runs, so callbacks arriving during that refresh can
        // schedule another one.
        main.postDelayed({ refreshScheduled = false; refresh() }, 800)
    }

    private val launcherApps by lazy { getSystemService(LauncherApps::class.java)!! }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fitSystemBars(this)
        // So you can't cast/screen-share (or screenshot) the space's contents.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        // Returning here skips the views and registerCallback; onDestroy's unregister is wrapped
        // in try/catch, which covers this path.
        profile = Space.findSpaceProfile(this) ?: run { finish(); return }

        header = TextView(this).apply {
            textSize = 14f
            setPadding(32, 0, 32, 16)
            text = getString(R.string.clone_header)
        }
        updateAll = Button(this).apply {
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { updateAllOutdated() }
        }
        val list = ListView(this).apply {
            adapter = this@CloneActivity.adapter
            // Headers are disabled in the adapter, and the type check also keeps a header position
            // from reaching onRowClicked.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val r = rows[position]
                if (r is Row) onRowClicked(r)
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 96, 24, 24)
            addView(TextView(context).apply {
                text = getString(R.string.clone_title); textSize = 24f; setPadding(32, 0, 32, 16)
            })
            addView(header)
            addView(updateAll)
            addView(list)
        })
        // Callbacks run on the main handler, the same thread that touches busy, rows and the
        // queue, so no locking is used.
        launcherApps.registerCallback(callback, main)
        refresh()
    }

    override fun onDestroy() {
        try { launcherApps.unregisterCallback(callback) } catch (_: Throwable) {}
        super.onDestroy()
    }

    private fun refresh() {
        // A command is outstanding, so try again after the batching delay instead of sending a
        // second one.
        if (busy) { scheduleRefresh(); return }
        busy = true
        // The reply arrives in onActivityResult as REQ_VERSIONS and is parsed there.
        send(Space.commandIntent("versions"), REQ_VERSIONS)
    }

    private fun rebuild(spaceVersions: Map<String, Long>) {
        // Both groups are sorted by label, ignoring case.
        val cmp = compareBy<Row> { it.info.label.toString().lowercase() }

        // Main-profile apps not yet in the space; in-space apps come from the result
        // of "versions" (package -> version-code).
        val updates = launcherApps.getActivityList(null, android.os.Process.myUserHandle())
            .filter { (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .filter { it.componentName.packageName != packageName }
            .filter { it.componentName.packageName !in spaceVersions.keys }
            .distinctBy { it.componentName.packageName }
            .mapNotNull { ai ->
                val main = try { packageManager.getPackageInfo(ai.componentName.packageName, PackageManager.GET_ACTIVITIES or PackageManager.GET_PERMISSIONS) } catch (_: Throwable) { null }
                // needsPlay: Play-licensed app on a device without Google Play services
                // (shown as a hint).
                main?.let { Row(ai, it.longVersionCode, null, noGooglePlay && needsPlayLicense(it)) }
            }
            .sortedWith(cmp)
        // Space packages with no launcher activity in the profile are dropped. A failed main
        // lookup leaves mainVer null, so the row shows as IN_SPACE.
        val inSpace = spaceVersions.entries.mapNotNull { (pkg, spaceVer) ->
            val ai = profile?.let { launcherApps.getActivityList(pkg, it).firstOrNull() } ?: return@mapNotNull null
            val mainVer = try { packageManager.getPackageInfo(pkg, 0).longVersionCode } catch (_: Throwable) { null }
            Row(ai, mainVer, spaceVer)
        }.sortedWith(cmp)

        // Layout: header, not-in-space apps, header, space apps. With 3 and 2 apps, rows has 7
        // entries and the headers sit at positions 0 and 4.
        rows.clear()
        rows.add(getString(R.string.section_main, updates.size)); rows.addAll(updates)
        rows.add(getString(R.string.section_space, inSpace.size)); rows.addAll(inSpace)

        // Only space apps older than the main copy count toward the update-all button.
        val outdated = inSpace.count { it.state == State.UPDATE_AVAILABLE }
        updateAll.visibility = if (outdated > 0) View.VISIBLE else View.GONE
        updateAll.text = getString(R.string.update_all, outdated)
        // Needed after every change to rows, since the adapter reads the list directly.
        adapter.notifyDataSetChanged()
    }

    // A Play-licensed app carries pairip's entry activity (com.pairip.licensecheck.*)
    // or requests the Play licensing permission. Apps without it don't need a licence.
    private fun needsPlayLicense(pi: android.content.pm.PackageInfo): Boolean {
        // A null activities or permissions array counts as false, not as a match.
        if (pi.activities?.any { it.name.startsWith("com.pairip.licensecheck") } == true) return true
        return pi.requestedPermissions?.contains("com.android.vending.CHECK_LICENSE") == true
    }

    /**
     * Clicks on NOT_IN_SPACE offer an add, UPDATE_AVAILABLE offers update or delete, and IN_SPACE
     * goes straight to the delete confirmation.
     */
    private fun onRowClicked(row: Row) {
        val label = row.info.label
        when (row.state) {
            State.NOT_IN_SPACE ->
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.add_title, label))
                    .setMessage((if (row.needsPlay) getString(R.string.add_play_warning) else "") +
                            getString(R.string.add_msg, label))
                    .setPositiveButton(if (row.needsPlay) R.string.add_anyway else R.string.add) { _, _ -> enqueue(row.pkg) }
                    .setNegativeButton(R.string.cancel, null).show()
            // In the item list, index 0 is the update entry and any other index is delete.
            State.UPDATE_AVAILABLE ->
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.space_app_title, label))
                    .setItems(arrayOf(getString(R.string.update_to_main), getString(R.string.delete_from_hidme_ellipsis))) { _, which ->
                        if (which == 0) enqueue(row.pkg) else confirmRemove(row)
                    }
                    .setNegativeButton(R.string.cancel, null).show()
            State.IN_SPACE -> confirmRemove(row)
        }
    }

    private fun confirmRemove(row: Row) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.remove_title, row.info.label))
            .setMessage(R.string.delete_app_msg)
            .setPositiveButton(R.string.delete) { _, _ -> uninstall(row.pkg) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // A delete waits its turn like refresh(), so it never overlaps another command.
    private fun uninstall(pkg: String) {
        // Retries every 800 ms until busy clears; each pending delete retries on its own instead
        // of joining pendingQueue.
        if (busy) { main.postDelayed({ uninstall(pkg) }, 800); return }
        busy = true
        send(Space.commandIntent("uninstall").putExtra("pkg", pkg), REQ_UNINSTALL)
    }

    private fun updateAllOutdated() {
        // Duplicates with packages already queued are dropped by enqueue.
        getAppRows().filter { it.state == State.UPDATE_AVAILABLE }
            .forEach { enqueue(it.pkg) }
    }

    // Add to the install queue; start immediately if idle.
    private fun enqueue(pkg: String) {
        // Queuing the same package twice keeps one entry, so tapping update twice clones once.
        if (pkg !in pendingQueue) pendingQueue.addLast(pkg)
        // While busy, the package waits; onActivityResult picks it up through cloneNext.
        if (!busy) cloneNext()
    }

    private fun cloneNext() {
        // An empty queue returns without touching busy.
        val pkg = pendingQueue.removeFirstOrNull() ?: return
        val ai = runCatching { packageManager.getApplicationInfo(pkg, 0) }.getOrNull()
            ?: run { toast(getString(R.string.not_found, pkg)); cloneNext(); return }
        // The base APK comes first, followed by any split APKs, all sent together for the clone.
        val apks = arrayListOf(ai.sourceDir).apply { ai.splitSourceDirs?.let { addAll(it) } }
        Log.i("SecondSpace", "clone $pkg apks=$apks")
        busy = true
        send(Space.commandIntent("clone").putExtra("pkg", pkg).putStringArrayListExtra("apks", apks), REQ_CLONE)
    }

    private fun send(intent: Intent, req: Int) {
        // If the command activity can't be started, busy is cleared and the error shown.
        runCatching { startActivityForResult(intent, req) }
            .onFailure {
                busy = false
                toast(getString(R.string.err_connect, it.message))
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared for every result, including a cancel with null data, where result becomes empty.
        busy = false
        val result = data?.getStringExtra("result") ?: ""
        Log.i("SecondSpace", "clone ui result req=$requestCode: $result")
        if (result == "ERROR LOCKED") { // space got locked meanwhile → can't do anything
            SpaceSession.markClosed(this)
            toast(getString(R.string.space_closed_relock))
            finish(); return
        }
        // Request codes other than the three below are ignored after logging.
        when (requestCode) {
            // A package queued while this command ran starts now.
            REQ_VERSIONS -> { rebuild(parseVersions(result)); cloneNext() }
            REQ_CLONE -> {
                // Counted as failed when the reply starts with ERROR or resultCode isn't
                // RESULT_OK; an empty reply shows the no-result text.
                if (result.startsWith("ERROR") || resultCode != RESULT_OK)
                    AlertDialog.Builder(this).setTitle(R.string.add_failed)
                        .setMessage(result.ifEmpty { getString(R.string.no_result) }).setPositiveButton(R.string.ok, null).show()
                else toast(getString(R.string.added))
                // The list reloads only once the queue empties. Updating three outdated apps gives
                // three clones and then one refresh.
                if (pendingQueue.isNotEmpty()) cloneNext() else scheduleRefresh()
            }
            REQ_UNINSTALL -> {
                // The leading "ERROR " is stripped so only the reason is shown.
                toast(if (result.startsWith("ERROR")) getString(R.string.not_deleted, result.removePrefix("ERROR "))
                      else getString(R.string.deleted_from_hidme))
                scheduleRefresh()
                // Clones queued while the delete ran continue here.
                cloneNext()
            }
        }
    }

    // "pkg=version;pkg=version" -> package -> version (entries that don't parse are skipped).
    private fun parseVersions(result: String): Map<String, Long> =
        result.split(';').mapNotNull {
            val eq = it.indexOf('=')
            // "a=5;b=x;=3;c=7" gives {a=5, c=7}: "b=x" fails toLongOrNull and "=3" has eq 0. An
            // empty reply yields an empty map, and a repeated package keeps its last value.
            if (eq <= 0) null else it.substring(0, eq) to (it.substring(eq + 1).toLongOrNull() ?: return@mapNotNull null)
        }.toMap()

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * Reads rows live; rebuild must call notifyDataSetChanged after replacing the contents.
     */
    private inner class RowAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(i: Int) = rows[i]
        override fun getItemId(i: Int) = i.toLong()
        // 0 = app row, 1 = section header (header: fixed color + disabled highlight)
        override fun getViewTypeCount() = 2
        // Two view types keep ListView from handing a header's TextView to an app row, or the
        // reverse.
        override fun getItemViewType(i: Int) = if (rows[i] is Row) 0 else 1
        // Disabled headers get no click or highlight, which is why areAllItemsEnabled is false.
        override fun isEnabled(i: Int) = rows[i] is Row
        override fun areAllItemsEnabled() = false

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row = rows[position]
            if (row !is Row) {
                // A recycled convertView is reused only when it is a TextView, otherwise a new
                // header is built.
                val h = (convertView as? TextView) ?: TextView(this@CloneActivity).apply {
                    textSize = 14f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(getColor(R.color.hm_accent))
                    setPadding(16, 40, 16, 12)
                }
                h.text = row as String
                return h
            }
            // The children are icon, name and action in that order; getChildAt(0..2) below depends
            // on it.
            val v = (convertView as? LinearLayout) ?: LinearLayout(this@CloneActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(16, 20, 16, 20)
                addView(ImageView(context), LinearLayout.LayoutParams(110, 110)) // icon
                addView(TextView(context).apply {
                    textSize = 16f; setPadding(32, 0, 16, 0)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) // name
                addView(TextView(context).apply { // action (Add / Delete)
                    textSize = 14f; setTypeface(Typeface.DEFAULT_BOLD)
                })
            }
            (v.getChildAt(0) as ImageView).setImageDrawable(row.info.getIcon(0))
            // Note (by version compare or Play licensing):
            val note = when {
                // The Play hint takes priority, so a Play-licensed app never also shows the update
                // note.
                row.needsPlay -> getString(R.string.note_needs_play) to 0xFFE0A030.toInt()
                row.state == State.UPDATE_AVAILABLE -> getString(R.string.note_update) to getColor(R.color.hm_accent)
                else -> null
            }
            (v.getChildAt(1) as TextView).text =
                if (note == null) row.info.label else android.text.SpannableStringBuilder(row.info.label).apply {
                    // The spans start after the newline, so only the note is recoloured and shrunk
                    // to 80%, not the label.
                    append("\n"); val s = length; append(note.first)
                    setSpan(android.text.style.ForegroundColorSpan(note.second), s, length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(android.text.style.RelativeSizeSpan(0.8f), s, length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            (v.getChildAt(2) as TextView).apply {
                // NOT_IN_SPACE shows Add; UPDATE_AVAILABLE and IN_SPACE both show Delete.
                if (row.state == State.NOT_IN_SPACE) { text = getString(R.string.add); setTextColor(getColor(R.color.hm_accent)) }
                else { text = getString(R.string.delete); setTextColor(0xFFE57373.toInt()) }
            }
            return v
        }
    }

    companion object {
        /**
         * These codes tie each startActivityForResult call to its branch in onActivityResult.
         */
        private const val REQ_VERSIONS = 1
        private const val REQ_CLONE = 2
        private const val REQ_UNINSTALL = 3
    }
}
