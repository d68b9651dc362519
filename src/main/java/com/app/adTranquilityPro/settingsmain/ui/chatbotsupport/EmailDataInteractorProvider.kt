/*
 * Wraps a Koin lookup of EmailDataInteractor in a function object, so callers resolve it on demand
 * from the component's Koin container with an optional qualifier and parameters.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.content.ComponentCallbacks

import com.app.adTranquilityPro.analytics.domain.EmailDataInteractor

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class EmailDataInteractorProvider(
    private val activity: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
): () -> EmailDataInteractor {
    override fun invoke(): EmailDataInteractor {
        // Resolved on each call.
        return activity.getKoin().get(EmailDataInteractor::class, qualifier, parameters)
    }
}
