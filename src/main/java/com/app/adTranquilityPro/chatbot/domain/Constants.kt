package com.app.adTranquilityPro.chatbot.domain

// Static values that do not change
object Constants {

    /**
     * The two sender IDs must differ, or bot and user messages look alike.
     */
    const val RECEIVE_ID: String = "RECEIVE_ID" // ID of the bot's messages
    const val SEND_ID: String = "SEND_ID" // ID of the user's messages

    const val OPEN_GOOGLE: String = "Opening Google..." // The text when a question is googled

    const val OPEN_SEARCH: String = "Searching..." // The text while searching

}
