/*
 * Appends a bot message to the chat on the main thread, keeping the activity's messagesList and
 * the adapter in step, then scrolls to the newest item.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import androidx.recyclerview.widget.RecyclerView

import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.chatbot.domain.BotTime
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatbotSupportActivity.botMsg(message: String) {
    withContext(Dispatchers.Main) {
        val timeStamp = BotTime.timeStamp()

        // Both entries share one timestamp, so the list and the adapter hold matching messages.
        messagesList.add(ChatMessage(message, "RECEIVE_ID", timeStamp))
        adapter.insertMessage(ChatMessage(message, "RECEIVE_ID", timeStamp))

        // itemCount is read after the insert, so this targets the message just added.
        findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(adapter.itemCount - 1)
    }
}
