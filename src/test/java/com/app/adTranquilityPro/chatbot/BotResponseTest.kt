/*
 * Checks BotResponse.basicResponses against the app's real string resources: the first keyword
 * group that matches wins, matching ignores case, and unmatched text gets the default reply.
 */
package com.app.adTranquilityPro.chatbot

import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.chatbot.domain.BotResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BotResponseTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun firstMatchingGroupWinsAndTheDefaultIsAsWritten() {
        val context = RuntimeEnvironment.getApplication()
        // Every reply is compared with a resource string resolved through the same application
        // context.
        fun reply(message: String) = BotResponse.basicResponses(message, context)
        fun text(id: Int) = context.getString(id)

        // Contact comes before the greeting, working before "this app", the greeting before install.
        assertEquals(text(R.string.chatbot_message_click_contact), reply("Hello, how do I CONTACT you?"))
        // This reply has a link appended after a space, so only the text before " https" is
        // compared.
        assertEquals(text(R.string.chatbot_message_how_to_know), reply("is this app working").substringBefore(" https"))
        assertEquals(text(R.string.chatbot_message_hello_there), reply("hey, how do I install it?"))
        assertEquals(text(R.string.chatbot_message_no_problem), reply("Thanks"))
        // Text that matches no group falls through to the default reply.
        assertEquals(text(R.string.chatbot_message_what_was_that), reply("Qwerty"))
    }
}
