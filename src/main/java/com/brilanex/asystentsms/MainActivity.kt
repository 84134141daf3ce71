/*
 * Hosts the main screen: it wires the toolbar, navigation drawer and navigation graph, and starts
 * or stops background processing through WorkManager. onCreate builds the UI, registers the
 * back-press, drawer and preference listeners, then calls registerEvents. The preference listener
 * calls registerEvents again when the battery-optimization setting changes. While the drawer
 * slides, its header is refreshed from the private preferences file; logging out blanks that
 * file's credentials and cancels both unique work names before opening LoginActivity. An update
 * check runs CheckForUpdateTask, then updateAvailable gathers storage permissions before update
 * downloads the package behind a progress dialog.
 */
package com.brilanex.asystentsms

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.brilanex.asystentsms.databinding.ActivityMainBinding
import com.brilanex.asystentsms.databinding.NavHeaderMainBinding
import com.brilanex.asystentsms.launcher.ActivityLauncher
import com.brilanex.asystentsms.launcher.PermissionLauncher
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.receiver.ActionResultReceiver
import com.brilanex.asystentsms.task.CheckForUpdateTask
import com.brilanex.asystentsms.task.UpdateTask
import com.brilanex.asystentsms.ui.settings.SettingsActivity
import com.brilanex.asystentsms.worker.ProcessingWorker
import com.brilanex.asystentsms.worker.StartWorker
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The binding, both launchers and the preference listener are lateinit and are all assigned in
 * onCreate, so any listener or menu handler that touches them relies on onCreate having run first.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var permissionLauncher: PermissionLauncher
    private lateinit var activityLauncher: ActivityLauncher
    private lateinit var sharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        activityLauncher = ActivityLauncher(this)
        permissionLauncher = PermissionLauncher(this)

        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The toggle ties the toolbar's drawer icon to the drawer's state, and syncState makes the
        // icon match whether the drawer is currently open or closed.
        val toggle =
                ActionBarDrawerToggle(
                        this,
                        binding.drawerLayout,
                        binding.toolbar,
                        R.string.open_drawer,
                        R.string.close_drawer
                )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.isDrawerIndicatorEnabled = true
        toggle.syncState()

        val navController = findNavController(R.id.nav_host_fragment_activity_main)

        // One listener serves both buttons of the exit dialog: the positive button finishes the
        // activity, while the negative button only dismisses the dialog and the activity stays.
        val listener =
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            finish()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    }
                }

        binding.navView.setupWithNavController(navController)
        // The callback is enabled from the start, so it takes every back press: an open drawer is
        // closed first, and the exit confirmation appears only when the drawer is already shut.
        onBackPressedDispatcher.addCallback(
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            binding.drawerLayout.closeDrawer(GravityCompat.START)
                        } else {
                            AlertDialog.Builder(this@MainActivity)
                                    .setMessage(getString(R.string.exit_message))
                                    .setPositiveButton(getString(R.string.yes), listener)
                                    .setNegativeButton(getString(R.string.no), listener)
                                    .show()
                        }
                    }
                }
        )

        // Logout and update return false, so NavigationView does not mark them as selected, since
        // they run an action and open no destination. Every other item goes to the navigation
        // controller and is highlighted by returning true.
        binding.navDrawerView.setNavigationItemSelectedListener { menuItem ->
            when {
                menuItem.itemId == R.id.nav_logout -> {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    logOut()
                    false
                }
                menuItem.itemId == R.id.nav_update -> {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    checkForUpdate()
                    false
                }
                else -> {
                    NavigationUI.onNavDestinationSelected(menuItem, navController)
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                    true
                }
            }
        }

        binding.drawerLayout.addDrawerListener(
                object : DrawerLayout.DrawerListener {
                    // drawerSetup skips its work once isDrawerOpen reports the drawer fully open,
                    // so the header is rebuilt on slide frames only while the drawer is moving.
                    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                        // Refresh the header contents while the drawer is being pulled out
                        if (slideOffset < 1.0f) {
                            drawerSetup()
                        }
                    }

                    override fun onDrawerOpened(drawerView: View) {}

                    override fun onDrawerClosed(drawerView: View) {}

                    override fun onDrawerStateChanged(newState: Int) {}
                }
        )

        // SharedPreferences keeps its listeners weakly, so the activity holds this one
        sharedPreferenceChangeListener =
                SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
                    when (key) {
                        // When the setting is switched off, both unique work names are cancelled
                        // before registerEvents runs. The else branch can then enqueue the
                        // periodic ProcessingWorker under the one-time name, and KEEP does not
                        // find the earlier work still holding it.
                        Consts.IGNORE_BATTERY_OPTIMIZATION -> {
                            val state =
                                    sharedPreferences.getBoolean(Consts.IGNORE_BATTERY_OPTIMIZATION, true)
                            if (!state) {
                                WorkManager.getInstance(this)
                                        .cancelUniqueWork(Consts.STARTER_WORK_TAG)
                                WorkManager.getInstance(this)
                                        .cancelUniqueWork(Consts.ONETIME_WORK_TAG)
                            }
                            registerEvents()
                        }
                    }
                }

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener)

        // This runs on every creation of the activity. KEEP makes repeat calls leave work that is
        // already enqueued under the same name untouched.
        registerEvents()
    }

    /**
     * Blanks the stored credentials, sets VALID_UNTIL to 0, and cancels both unique work names so
     * neither keeps being scheduled. It then opens LoginActivity and finishes this activity, so
     * pressing back does not return here.
     */
    private fun logOut() {
        // The core-ktx edit block applies its changes when the block ends; the inner apply only
        // scopes the editor calls.
        getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE).edit { apply {
                putString(Consts.USERNAME, "")
                putString(Consts.PASSWORD, "")
                putLong(Consts.VALID_UNTIL, 0)
            }
        }
        WorkManager.getInstance(this).cancelUniqueWork(Consts.STARTER_WORK_TAG)
        WorkManager.getInstance(this).cancelUniqueWork(Consts.ONETIME_WORK_TAG)
        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
        finish()
    }

    /**
     * Reads the header values again on every call from the private preferences file. For example,
     * after logOut VALID_UNTIL is 0, which becomes the epoch date; that is not after now, so the
     * header shows verifyInProgress instead of an expiry date. A missing username is read as
     * empty.
     */
    private fun drawerSetup() {
        if (!binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // The header is taken from index 0, the first header view of navDrawerView, and is
            // bound anew on each call.
            val headerView = NavHeaderMainBinding.bind(binding.navDrawerView.getHeaderView(0))

            headerView.textVersion.text = String.format(getString(R.string.nav_header_subtitle), "1.4.75")

            val pref = getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE)
            val username: String = pref.getString(Consts.USERNAME, "") ?: ""
            val validUntil = Date(pref.getLong(Consts.VALID_UNTIL, 0))
            val loggedAs = String.format(getString(R.string.loggedAs), username)
            headerView.textLoggedAs.text = loggedAs
            // The expiry date is shown only while it is still in the future. It is formatted as
            // yyyy-MM-dd into the licenceValidUntil text.
            headerView.textLicenceValidUntil.text = if (validUntil > Date()) String.format(
                getString(R.string.licenceValidUntil),
                Functions.dateToStr(validUntil, "yyyy-MM-dd")
            ) else getString(
                R.string.verifyInProgress
            )

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Only the settings item is handled here, by opening SettingsActivity; any other item falls
     * through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_activity_main)
        // The nav graph gets to pop back first, and the default up behaviour runs only when
        // navigateUp returns false.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    /**
     * The dialog cannot be cancelled by tapping outside it or by pressing back, and it is handed
     * to the task, which receives the index.php URL under API_URL.
     */
    private fun checkForUpdate() {
        val progressDialog =
                ProgressDialog(this).apply {
                    setTitle(getString(R.string.update))
                    setMessage(getString(R.string.updateInProgress))
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                }
        CheckForUpdateTask(
                        progressDialog,
                        object : ActionResultReceiver.ResultReceiverCallBack<Boolean> {
                            override fun onSuccess(data: Boolean) {
                                updateAvailable(data)
                            }
                            // The exception message is formatted into the loginFailed string, and
                            // the toast is posted through runOnUiThread.
                            override fun onError(e: Exception) {
                                val errMessage = getString(R.string.loginFailed)
                                runOnUiThread { Functions.displayToast(
                                        this@MainActivity,
                                        String.format(errMessage, e.message)
                                ) }
                            }
                        }
                )
                .execute(Consts.API_URL + "index.php")
    }

    /**
     * The horizontal style gives the dialog a progress bar for the download. Like the check
     * dialog, it cannot be cancelled, and it is passed to UpdateTask along with the apk URL under
     * API_URL.
     */
    private fun update() {
        val progressDialog =
                ProgressDialog(this).apply {
                    setTitle(getString(R.string.update))
                    setMessage(getString(R.string.downloading))
                    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                }
        UpdateTask(progressDialog).execute(Consts.API_URL + "update/app-release.apk")
    }

    private fun registerEvents() {
        // The preference defaults to true when never set, so a fresh install takes the first
        // branch. The two branches share the "brilanex_sms_worker_loop" name, once as one-time
        // work and once as periodic work; the change listener cancels both names before calling
        // this again, so KEEP does not leave the old kind in place.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Consts.IGNORE_BATTERY_OPTIMIZATION, true)) {
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
            val repeatingRequest = PeriodicWorkRequestBuilder<StartWorker>(15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                Consts.STARTER_WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, repeatingRequest
            )
            // The one-time ProcessingWorker is enqueued right away, so processing does not wait
            // for the first periodic run of StartWorker.
            val oneTimeWorkRequest =
                    OneTimeWorkRequestBuilder<ProcessingWorker>().build()
            WorkManager.getInstance(this)
                    .enqueueUniqueWork(
                            Consts.ONETIME_WORK_TAG,
                            ExistingWorkPolicy.KEEP,
                            oneTimeWorkRequest
                    )
        } else {
            // With the setting off, ProcessingWorker itself repeats every 15 minutes under
            // ONETIME_WORK_TAG, and no StartWorker is scheduled.
            val repeatingRequest = PeriodicWorkRequestBuilder<ProcessingWorker>(15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                Consts.ONETIME_WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, repeatingRequest
            )
        }
    }

    /**
     * A true argument means the check reported a newer version. Storage read and write permissions
     * are added only on API 28 (P) and below; on later versions the list stays empty.
     */
    private fun updateAvailable(newVersion: Boolean) {
        if (newVersion) {
            val permissions = mutableListOf<String>()
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (!permissionLauncher.hasPermissions(permissions.toTypedArray())) {
                permissionLauncher.requestPermissions(permissions.toTypedArray()) { permissionsResult ->
                    for (p in permissionsResult) {
                        if (!p.value) {
                            Toast.makeText(
                                    this,
                                    R.string.insufficient_permissions_save_files,
                                    Toast.LENGTH_LONG
                            )
                                    .show()
                            return@requestPermissions
                        }
                    }
                    update()
                }
            } else {
                update()
            }
        } else {
            // A false result from the check only tells the user that the installed version is
            // already the newest one.
            Functions.displayToast(this, R.string.you_have_most_recent_version_already)
        }
    }
}
