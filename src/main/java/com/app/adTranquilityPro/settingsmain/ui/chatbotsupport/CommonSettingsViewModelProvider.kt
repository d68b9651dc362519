package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import com.app.adTranquilityPro.settingsmain.ui.settings.CommonSettingsViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class CommonSettingsViewModelProvider(
    private val activity: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val function0: ParametersDefinition?
): Function0<ViewModel> {
    /**
     * Resolved through the owner's ViewModelStore, so repeated calls with the same owner return
     * the same CommonSettingsViewModel.
     */
    public override fun invoke(): ViewModel {
        return activity.getViewModel(CommonSettingsViewModel::class, qualifier, function0)
    }
}
