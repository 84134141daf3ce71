/*
 * Requests runtime permissions, either one name or an array, and checks their current grant state.
 * Two launchers are registered in the constructor, so the object must be created before the
 * activity is started. Single and multiple requests each keep their own callback slot, which is
 * cleared once the result is delivered.
 */
package com.brilanex.asystentsms.launcher

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class PermissionLauncher(private val activity: ComponentActivity) {
    private var callback: ActivityResultCallback<Boolean>? = null
    private val launcher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            callback?.onActivityResult(isGranted)
            callback = null
        }

    private var multipleCallback: ActivityResultCallback<Map<String, Boolean>>? = null
    private val multipleLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGrantedMap ->
            multipleCallback?.onActivityResult(isGrantedMap)
            multipleCallback = null
        }

    fun requestPermission(permissionName: String, callback: ActivityResultCallback<Boolean>) {
        this.callback = callback
        launcher.launch(permissionName)
    }

    fun requestPermissions(
        permissions: Array<String>,
        callback: ActivityResultCallback<Map<String, Boolean>>
    ) {
        this.multipleCallback = callback
        multipleLauncher.launch(permissions)
    }

    fun hasPermissions(permissions: Array<String>): Boolean {
        // For an empty array this returns true, because all() holds vacuously.
        return permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun hasPermission(permissionName: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED
    }

    fun canAskForPermission(permissionName: String): Boolean {
        // A permission that is not granted always returns true without checking the rationale. A
        // granted one returns only what shouldShowRequestPermissionRationale reports.
        return (!hasPermission(permissionName) || activity.shouldShowRequestPermissionRationale(permissionName))
    }
}
