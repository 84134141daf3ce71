package com.brilanex.asystentsms.ui.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.brilanex.asystentsms.R

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * A null rootKey shows the whole root_preferences tree. A key shows only that sub-screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
    }
}
