/*
 * Gets an EmailDataInteractor from the Koin container reached through the given ComponentCallbacks
 * each time it is invoked, passing on the optional qualifier and parameters. As a () -> T
 * function, it can be given to lazy.
 */
package com.app.adTranquilityPro.settingsmain.ui.settings

import android.content.ComponentCallbacks

import com.app.adTranquilityPro.analytics.domain.EmailDataInteractor

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class EmailDataInteractorProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier? = null,
    private val parameters: (() -> DefinitionParameters)? = null,
) : () -> EmailDataInteractor {
    override fun invoke(): EmailDataInteractor {
        return callbacks.getKoin().get(qualifier = qualifier, parameters = parameters)
    }
}
