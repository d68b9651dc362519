/*
 * Records a sent chat message on the main dispatcher in both the activity's messagesList and its
 * adapter, then scrolls the messages view to the newest entry.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatbotSupportActivity.showUserMessage(
    message: String,
    timeStamp: String
) {
    withContext(Dispatchers.Main) {

        // messagesList and the adapter each get their own ChatMessage.
        messagesList.add(ChatMessage(message, "SEND_ID", timeStamp))
        adapter.insertMessage(
            ChatMessage(
                message, "SEND_ID", timeStamp
            )
        )
        // After insertion, itemCount - 1 is the last index: with three items shown, it scrolls to
        // position 2.
        findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(adapter.itemCount - 1)

    }
}
