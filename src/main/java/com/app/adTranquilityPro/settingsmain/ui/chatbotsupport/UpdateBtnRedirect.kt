/*
 * Calls the activity's plan redirect setup first, then the update-plan redirect.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

internal fun ChatbotSupportActivity.onUpdateBtnChange() {
    setUpPlanRedirect()
    redirectToUpdatePlan()
}
