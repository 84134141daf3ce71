/*
 * Hosts the settings screen. It inflates the view binding and puts a new SettingsFragment into the
 * container with id settings. It then installs the binding's toolbar as the action bar and shows
 * its up arrow.
 */
package com.brilanex.asystentsms.ui.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brilanex.asystentsms.R
import com.brilanex.asystentsms.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
