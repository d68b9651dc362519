package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.content.ComponentCallbacks

import com.app.adTranquilityPro.analytics.domain.EmailDataInteractor

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class EmailDataInteractorProvider(
    private val activity: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function0: ParametersDefinition?
): Function0<EmailDataInteractor> {
    override fun invoke(): EmailDataInteractor {
        val componentCallbacks: ComponentCallbacks = activity
        // Resolves from Koin's root scope, not an activity scope; qualifier and parameters pass
        // through unchanged, with null meaning none.
        return componentCallbacks.getKoin()._scopeRegistry.rootScope.get(EmailDataInteractor::class, qualifier, function0)
    }
}
