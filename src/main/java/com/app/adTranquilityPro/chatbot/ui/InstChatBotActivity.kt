/*
 * The chat keeps all messages in ChatBotMessagingAdapter. Both the user's messages and the bot's
 * go through addMessage, which stamps each one with BotTime and scrolls to the newest. A sent
 * message shows at once. The bot's reply is posted on the main looper one second later. The
 * adapter gets four callbacks from this activity, and through them it can open support, add the
 * call message as a bot message, open the dialer or retitle the toolbar.
 */
package com.app.adTranquilityPro.chatbot.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.extensions.writeToSupport
import com.app.adTranquilityPro.chatbot.domain.BotResponse
import com.app.adTranquilityPro.chatbot.domain.BotTime
import com.app.adTranquilityPro.chatbot.domain.Constants
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage
import com.google.android.material.appbar.MaterialToolbar

/**
 * Onboarding help chat: the user types a message and the bot answers through
 * [BotResponse.basicResponses] a moment later.
 */
class InstChatBotActivity : AppCompatActivity() {

    private lateinit var adapter: ChatBotMessagingAdapter
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inst_chatbot)
        recyclerView()
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btn_send).setOnClickListener { sendMessage() }
    }

    private fun recyclerView() {
        // The callbacks are passed in this order: write to support, add the call message as a
        // received message, open the dialer, set the toolbar title.
        adapter = ChatBotMessagingAdapter(
            { writeToSupport() },
            { addMessage(getString(R.string.chatbot_message_call), Constants.RECEIVE_ID) },
            { openCallDialer() },
            { title -> findViewById<MaterialToolbar>(R.id.toolbar).title = title }
        )
        findViewById<RecyclerView>(R.id.rv_messages).adapter = adapter
        // LinearLayoutManager stacks the messages top to bottom in insertion order.
        findViewById<RecyclerView>(R.id.rv_messages).layoutManager = LinearLayoutManager(this)
    }

    private fun sendMessage() {
        val messageEditText = findViewById<EditText>(R.id.et_message)
        val message = messageEditText.text.toString()

        // An empty message sends nothing and gets no reply.
        if (message.isNotEmpty()) {
            // The text is already copied into message, so clearing the field here doesn't change
            // what is sent or what the bot answers.
            messageEditText.setText("")
            addMessage(message, Constants.SEND_ID)
            handler.postDelayed({
                // The reply is computed only when the delay ends, from the text captured at send
                // time. Two quick sends produce two replies, one second after each send.
                addMessage(BotResponse.basicResponses(message, this), Constants.RECEIVE_ID)
            }, BOT_REPLY_DELAY)
        }
    }

    private fun addMessage(message: String, id: String) {
        adapter.insertMessage(ChatMessage(message, id, BotTime.timeStamp()))
        // Runs after the insert, so itemCount is at least 1 and the position is the new last row.
        findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(adapter.itemCount - 1)
    }

    private fun openCallDialer() {
        // ACTION_DIAL only fills in the number, so no call permission is needed.
        startActivity(
            Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getString(R.string.chatbot_message_call_phone), null))
        )
    }

    companion object {
        /**
         * Delay before the bot's reply, in milliseconds.
         */
        private const val BOT_REPLY_DELAY = 1000L
    }
}
