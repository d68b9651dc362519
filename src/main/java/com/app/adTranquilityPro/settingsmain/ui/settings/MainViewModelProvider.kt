/*
 * Gets MainViewModel through Koin's getViewModel on the given ViewModelStoreOwner, passing on the
 * qualifier and parameters. The owner's store keeps the instance, so repeat calls reuse it. The
 * result is typed as plain ViewModel.
 */
package com.app.adTranquilityPro.settingsmain.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import com.app.adTranquilityPro.app.ui.main.MainViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class MainViewModelProvider(
    private val viewModelOwner: ViewModelStoreOwner,
    private val qualifier: Qualifier? = null,
    private val parameters: (() -> DefinitionParameters)? = null,
) : () -> ViewModel {
    override fun invoke(): ViewModel = viewModelOwner.getViewModel(MainViewModel::class, qualifier, parameters)
}
