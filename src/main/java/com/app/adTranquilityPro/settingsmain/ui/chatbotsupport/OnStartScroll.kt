/*
 * Waits 100 ms, then scrolls the message list to its last adapter position on the main thread, so
 * the chat opens at the newest message.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ChatbotSupportActivity.scrollToLastMessageOnStart() {
    // The wait runs on the caller's dispatcher, before any UI work.
    delay(100)
    withContext(Dispatchers.Main) {
        findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(adapter.itemCount - 1)
    }
}
