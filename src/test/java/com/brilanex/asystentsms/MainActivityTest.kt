package com.brilanex.asystentsms

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.brilanex.asystentsms.ui.settings.SettingsActivity
import com.brilanex.asystentsms.worker.ProcessingWorker
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A contacts provider holding one person, Jan Kowalski, 600 100 200. */
class Contacts : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            // A row exists only when every argument, stripped of '%', is part of this number. Null
            // args throw. The row has four values, so the projection must have four columns.
            if (args!!.all { "600100200".contains(it.trim('%')) }) addRow(arrayOf<Any>(1, "Jan Kowalski", "600100200", ""))
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class MainActivityTest : AppTest() {
    private lateinit var activity: MainActivity

    private fun open(vararg values: Pair<String, Any>): MainActivity {
        signIn()
        // sync stays off unless a later pair in values turns it on, since later pairs overwrite
        // earlier ones.
        settings("sync" to false, *values)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    private fun list() = activity.findViewById<ListView>(R.id.list_view)

    /**
     * Reads each row through the adapter with no recycled view. Every child must be a TextView.
     */
    private fun rows() = list().let { list ->
        (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, null, list) as ViewGroup
            (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
        }
    }

    private fun drawer() = activity.findViewById<DrawerLayout>(R.id.drawer_layout)

    private fun slideDrawer(millis: Long) { // what drawing does while the drawer slides
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        drawer().computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flag 0 runs the item's listener as a tap on it would.
     */
    private fun drawerItem(id: Int) = activity.findViewById<NavigationView>(R.id.nav_drawer_view).menu.performIdentifierAction(id, 0)

    @Test
    fun tabsListTheirMessagesPageAndRefresh() {
        // With contacts readable, a number found in the provider is shown as the contact's name.
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        // A send_time at the epoch start is shown as the "awaiting" text. Other times are shown as
        // received.
        answers["list@0"] = """[{"phone":"600100200","text":"Wizyta","send_time":"1970-01-01 01:00:00"},
            {"phone":"500111222","text":"Płatność","send_time":"2026-12-01 10:00:00"}]"""
        open()
        waitFor { list().adapter.count == 2 }
        assertEquals(listOf(listOf("Jan Kowalski", "Wizyta", app.getString(R.string.awaiting)),
            listOf("500111222", "Płatność", "2026-12-01 10:00:00")), rows())
        // The first tab asks for status 0 in pages of 15 from offset 0.
        assertEquals(mapOf("method" to "list", "username" to "jan@example.com", "password" to com.brilanex.asystentsms.misc.Functions.md5("tajne1"),
            "status" to "0", "offset" to "0", "count" to "15"), posted("list")[0])
        // Both rows are on screen, so the end of the list asks for the next page
        waitFor { posted("list").any { it["offset"] == "2" } }

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh)
        // There is no public getter for the refresh listener. Calling it directly does what a
        // pull-down would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        answers["list@0"] = """[{"phone":"500111222","text":"Nowa","send_time":"2026-12-02 10:00:00"}]"""
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { list().adapter.count == 1 && !refresh.isRefreshing }
        assertEquals("Nowa", rows()[0][1])

        // With no answer the panel returns "null", which must give an empty list and show the
        // empty text.
        answers.remove("list@0")
        // The sent tab asks for status 1, the not-sent tab for status 2.
        for ((tab, status) in listOf(R.id.navigation_sent to "1", R.id.navigation_not_sent to "2")) {
            activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
            waitFor { posted("list").last()["status"] == status && activity.findViewById<TextView>(R.id.empty_text_view).isShown }
            assertEquals(0, list().adapter.count)
        }
    }

    @Test
    fun drawerShowsTheAccountAndLogsOut() {
        // Sync is on so the loop work is running before logout has to cancel it.
        open("sync" to true, "sync_interval" to "1")
        drawer().openDrawer(GravityCompat.START)
        slideDrawer(50)
        val header = activity.findViewById<NavigationView>(R.id.nav_drawer_view).getHeaderView(0)
        val validUntil = app.getSharedPreferences("preferences", 0).getLong("validUntil", 0)
        assertEquals(listOf("Wersja 1.4.75", "Zalogowano jako jan@example.com",
            "Licencja ważna do " + java.text.SimpleDateFormat("yyyy-MM-dd").format(validUntil)),
            listOf(R.id.text_version, R.id.text_logged_as, R.id.text_licence_valid_until).map { header.findViewById<TextView>(it).text.toString() })

        // Waiting for RUNNING makes the cancel check below mean something.
        waitFor { works("brilanex_sms_worker_loop").any { it.state == WorkInfo.State.RUNNING } }
        drawerItem(R.id.nav_logout)
        val prefs = app.getSharedPreferences("preferences", 0)
        // Logout blanks the values rather than removing them. The defaults null and 1 would show a
        // removal.
        assertEquals(listOf("", "", 0L), listOf(prefs.getString("username", null), prefs.getString("password", null), prefs.getLong("validUntil", 1)))
        waitFor { (works("brilanex_sms_worker") + works("brilanex_sms_worker_loop")).all { it.state == WorkInfo.State.CANCELLED } }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateDownloadsANewerVersionElseSaysWhyNot() {
        open()
        // A non-numeric version gives one toast with the NumberFormatException message and
        // dismisses the progress dialog.
        answers["currentVersion"] = "wersja"
        drawerItem(R.id.nav_update)
        waitFor { ShadowToast.showedToast(app.getString(R.string.loginFailed, "For input string: \"wersja\"")) && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(1, ShadowToast.shownToastCount())
        answers["currentVersion"] = "1.4.75"
        drawerItem(R.id.nav_update)
        waitFor { ShadowToast.showedToast(app.getString(R.string.you_have_most_recent_version_already)) }

        answers["currentVersion"] = "1.4.76"
        // A newer version makes the app GET this request line. The body is saved as update.apk in
        // external files and opened with the APK MIME type.
        answers["GET http://api.example/smsapi/update/app-release.apk HTTP/1.1"] = "nowa wersja"
        drawerItem(R.id.nav_update)
        waitFor { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        assertEquals("nowa wersja", File(app.getExternalFilesDir(null), "update.apk").readText())
        assertEquals(com.brilanex.asystentsms.misc.Functions.md5("tajne1"), posted("currentVersion")[0]["password"])
    }

    @Test
    fun backClosesTheDrawerElseAsksToConfirmTheExit() {
        open()
        // Opened without animation. The first back only closes the drawer; the second asks before
        // leaving.
        drawer().openDrawer(GravityCompat.START, false)
        activity.onBackPressedDispatcher.onBackPressed()
        slideDrawer(1000)
        assertFalse(drawer().isDrawerOpen(GravityCompat.START))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.exit_message), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
    }

    @Test
    fun settingsShowFourPreferencesAndBatteryOptionSwitchesTheLoopKind() {
        open()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // Exactly four preferences, in this order.
        assertEquals(4, fragment.listView.adapter!!.itemCount)
        assertEquals(listOf("sync", "sync_interval", "ignore_battery_optimization", "notify_nothing_to_send"),
            (0 until 4).map { fragment.preferenceScreen.getPreference(it).key })

        System.gc() // the activity's preference listener has to outlive this
        fragment.findPreference<SwitchPreferenceCompat>("ignore_battery_optimization")!!.performClick()
        val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        // Queried off the main thread because Room refuses main-thread queries by default. join()
        // makes the result visible here.
        val periodic = { work: WorkInfo -> var periodic = false; thread { periodic = specs.getWorkSpec(work.id.toString())!!.isPeriodic }.join(); periodic }
        // This switch cancels the start work and leaves the loop as a periodic ProcessingWorker.
        waitFor {
            works("brilanex_sms_worker").all { it.state == WorkInfo.State.CANCELLED } &&
                works("brilanex_sms_worker_loop").any { !it.state.isFinished && periodic(it) }
        }
        assertTrue(works("brilanex_sms_worker_loop").last().tags.contains(ProcessingWorker::class.java.name))
        // Turned on again, the loop is one ProcessingWorker run again
        fragment.findPreference<SwitchPreferenceCompat>("ignore_battery_optimization")!!.performClick()
        waitFor { works("brilanex_sms_worker_loop").any { !periodic(it) } }
    }
}
