/*
 * Holds one chat entry: its text, a sender id and a time string.
 */
package com.app.adTranquilityPro.chatbot.domain.model

data class ChatMessage(
    val message: String,
    val id: String,
    val time: String
)
