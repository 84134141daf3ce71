/*
 * Starts an activity and delivers its result to a callback given at launch time, not at
 * registration. The launcher is registered in the constructor, so this object must be created
 * before the activity is started.
 */
package com.brilanex.asystentsms.launcher

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class ActivityLauncher(activity: ComponentActivity) {
    /**
     * Only one callback is held, so a second launch before the first result arrives replaces it.
     */
    private var callback: ActivityResultCallback<ActivityResult>? = null
    private val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            callback?.onActivityResult(activityResult)
            // Cleared after delivery so each callback runs at most once.
            callback = null
        }

    fun launch(intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
        this.callback = callback
        launcher.launch(intent)
    }
}
