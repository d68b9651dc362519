/*
 * Supplies CommonSettingsViewModel through a function object: each call asks Koin for the view
 * model held by the given ViewModelStoreOwner and passes along the optional qualifier and
 * parameters.
 */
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
    private val parameters: ParametersDefinition?
): () -> ViewModel {
    override fun invoke(): ViewModel {
        // The lookup happens only when invoke runs, not when the provider is built.
        return activity.getViewModel(CommonSettingsViewModel::class, qualifier, parameters)
    }
}
