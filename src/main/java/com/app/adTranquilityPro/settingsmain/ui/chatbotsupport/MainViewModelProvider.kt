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
    private val function0: ParametersDefinition?
): Function0<ViewModel> {
    /**
     * Scoped to the given owner's ViewModelStore; another screen shares this MainViewModel only by
     * passing the same owner.
     */
    public override fun invoke(): ViewModel {
        return activity.getViewModel(MainViewModel::class, qualifier, function0)
    }
}
