/*
 * Posts a bot reply into the chat after a one-second pause, then on the main thread adds it to the
 * activity's list and the adapter and scrolls to the end.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.chatbot.domain.BotTime
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ChatbotSupportActivity.customBotMessageReply(message: String) {
    delay(1000)
    withContext(Dispatchers.Main) {
        // One timestamp is shared, so the list entry and the adapter entry carry the same time.
        val timeStamp = BotTime.timeStamp()
        messagesList.add(ChatMessage(message, "RECEIVE_ID", timeStamp))
        adapter.insertMessage(ChatMessage(message, "RECEIVE_ID", timeStamp))

        // With 5 items, this scrolls to position 4.
        findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(adapter.itemCount - 1)
    }
}
