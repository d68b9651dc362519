/*
 * Keeps the notification filter switch in step with one stored flag. The stored value is read into
 * the switch once the view exists, and every later toggle is written straight back to the same
 * preference, so the preference is the only state this screen keeps. The toolbar arrow goes back
 * through the activity.
 */
package com.app.adTranquilityPro.settingsmain.ui.notificationfilter

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.db.AppFileSharedPreferences
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import org.koin.android.ext.android.inject

/**
 * One switch over the stored notification filter flag.
 */
class NotificationFilterFragment : Fragment(R.layout.fragment_notification_filter) {

    private val appFileSharedPreferences: AppFileSharedPreferences by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        val filterSwitch = requireView().findViewById<SwitchMaterial>(R.id.notificationFilterSwitch)
        // The value is set before the listener is attached, so showing the stored value does not
        // write it back.
        filterSwitch.isChecked = appFileSharedPreferences.isNotificationFilterEnabled
        // This fires on any change of the checked state, pressed or not, and saves it at once.
        filterSwitch.setOnCheckedChangeListener { _, isChecked ->
            appFileSharedPreferences.isNotificationFilterEnabled = isChecked
        }
    }
}
