/*
 * Waits one second, gets the bot's reply to the user's message from SetBotResponse, shows it in
 * the chat and scrolls to it, and for two exact reply texts opens the browser.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.content.Intent
import android.net.Uri

import androidx.recyclerview.widget.RecyclerView

import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage
import com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.domain.SetBotResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ChatbotSupportActivity.botResponse(message: String, timeStamp: String){
    // The pause happens before switching to Main, so the main thread stays free while waiting.
    delay(1000)
    withContext(Dispatchers.Main) {
        // The when below matches this exact text, so changing a reply string in SetBotResponse
        // changes which branch runs.
        val response = SetBotResponse.basicResponses(message,this@botResponse)


        //adding the response to the recyclerview
        messagesList.add(ChatMessage(response, "RECEIVE_ID", timeStamp))
        adapter.insertMessage(ChatMessage(response, "RECEIVE_ID", timeStamp))

        findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(adapter.itemCount - 1)

        // Any other reply only updates the chat.
        when (response) {
            "Opening Google..." -> {
                val site = Intent(Intent.ACTION_VIEW)
                site.data = Uri.parse("https://www.google.com/")
                startActivity(site)
            }
            "Searching..." -> {
                val site = Intent(Intent.ACTION_VIEW)
                // The query is all text after the last "search" in the message, URL-encoded; for
                // example, "please search cats" gives " cats", sent as %20cats.
                site.data = Uri.parse(
                    "https://www.google.com/search?&q=" +
                            Uri.encode(message.substringAfterLast("search"))
                )
                startActivity(site)
            }

        }
    }
}
