package com.app.adTranquilityPro.settingsmain.ui

import androidx.appcompat.app.AppCompatActivity

import com.app.adTranquilityPro.R

/**
 * Hosts the settings navigation graph. Its start is CommonSettingsFragment, and the fragments
 * navigate to the other settings screens by destination id.
 */
class SettingsMainActivity : AppCompatActivity(R.layout.activity_settings_main)
