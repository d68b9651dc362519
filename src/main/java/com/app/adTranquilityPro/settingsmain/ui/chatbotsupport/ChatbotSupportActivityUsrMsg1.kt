package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatbotSupportActivity.ChatbotSupportActivityUsrMsg1(
    message: String,
    timeStamp: Ref.ObjectRef<*>
) {
    withContext(Dispatchers.Main) {

        // timeStamp.element must hold a String, or the cast throws. messagesList and the adapter
        // each get their own ChatMessage.
        messagesList.add(ChatMessage(message, "SEND_ID", timeStamp.element as String))
        adapter.insertMessage(
            ChatMessage(
                message, "SEND_ID", timeStamp.element as String
            )
        )
        // After the insert, itemCount - 1 is the newest message's index.
        findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(adapter.itemCount - 1)

    }
}
