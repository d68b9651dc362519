/*
 * Supplies MainViewModel through a function object: each call asks Koin for the view model held by
 * the given ViewModelStoreOwner, with an optional qualifier and parameters.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import com.app.adTranquilityPro.app.ui.main.MainViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MainViewModelProvider(
    private val activity: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
): () -> ViewModel {
    override fun invoke(): ViewModel {
        return activity.getViewModel(MainViewModel::class, qualifier, parameters)
    }
}
