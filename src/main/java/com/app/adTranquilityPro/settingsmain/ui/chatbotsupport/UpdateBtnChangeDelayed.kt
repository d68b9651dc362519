/*
 * Suspends for one second, then runs the activity's onUpdateBtnChange on the main dispatcher.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun ChatbotSupportActivity.updateBtnChangeDelayed() {
    delay(1000)
    withContext(Dispatchers.Main) {
        onUpdateBtnChange()
    }

}
