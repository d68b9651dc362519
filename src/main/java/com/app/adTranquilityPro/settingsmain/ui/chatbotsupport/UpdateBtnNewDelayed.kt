/*
 * Suspends for one second, then on the main dispatcher calls setUpPlanRedirect before
 * redirectToUpdatePlan.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun ChatbotSupportActivity.updateBtnNewDelayed() {
    delay(1000)
    withContext(Dispatchers.Main) {
        setUpPlanRedirect()
        redirectToUpdatePlan()
    }

}
