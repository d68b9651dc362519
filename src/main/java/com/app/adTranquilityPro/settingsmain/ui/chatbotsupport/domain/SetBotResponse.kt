/*
 * Maps a user's chat message to a canned support reply by testing it against groups of trigger
 * phrases read from string resources. basicResponses checks the groups in a fixed order and
 * returns the reply of the first group that has any trigger inside the message, so earlier groups
 * take precedence over later ones. A question about the time gets the current date and time
 * instead, and anything unmatched gets a fallback reply. The object keeps no state, and every call
 * reads its strings through the Context it is given.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.domain

import android.content.Context
import com.app.adTranquilityPro.R
import java.sql.Date
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

object SetBotResponse {

    /**
     * The Context must resolve the app's string resources, because every trigger and reply is
     * looked up again on each call rather than cached.
     */
    fun basicResponses(_message: String,context: Context): String {

        // Both the message and each trigger are lowercased under the root locale, which makes
        // matching case-insensitive. A trigger also matches when it sits inside a longer word.
        val message = _message.lowercase(Locale.ROOT)

        // This group is checked first, so a message that holds both a report trigger and a refund
        // trigger gets the report reply.
        if (message.contains(context.getString(R.string.chatbot_trigger_issue).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_report).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_problem).lowercase(Locale.ROOT))
        ) {

            return context.getString(R.string.chatbot_message_click_report)

        }

        if (message.contains(context.getString(R.string.chatbot_trigger_refund).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_money_back).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_cancel).lowercase(Locale.ROOT))
        ) {

            return context.getString(R.string.chatbot_message_click_refund)

        }

        if (message.contains(context.getString(R.string.chatbot_trigger_upgrade).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_downgrade).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_plan).lowercase(Locale.ROOT))
        ) {

            return context.getString(R.string.chatbot_message_to_do)

        }

        if (message.contains(context.getString(R.string.chatbot_trigger_billing).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_bill).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_price).lowercase(Locale.ROOT))
        ) {

            return context.getString(R.string.chatbot_message_loading_billing)

        }

        if (message.contains(context.getString(R.string.chatbot_trigger_working).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_is_on).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_is_it_on).lowercase(Locale.ROOT))
        ) {

            // The reply is the resource text followed by a space and a fixed web address that is
            // written in the code rather than taken from resources.
            return context.getString(R.string.chatbot_message_how_to_know) + " https://help.example/hc/en-us/articles/what-is-the-app"

        }

        if (message.contains(context.getString(R.string.chatbot_trigger_adt).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_is_ad).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_is_it).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_is_this).lowercase(Locale.ROOT))
        ) {

            return context.getString(R.string.chatbot_message_what_to_know)

        }

        if (message.contains(context.getString(R.string.chatbot_trigger_hello).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_hi).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_hey).lowercase(Locale.ROOT))
        ) {

            return context.getString(R.string.chatbot_message_hello_there)

        }

        // This group has a single trigger, unlike the groups above, which each accept any one of
        // several.
        if (message.contains(context.getString(R.string.chatbot_trigger_how_are_you).lowercase(Locale.ROOT))) {

            return context.getString(R.string.chatbot_message_pretty_good)

        }

        if (message.contains(context.getString(R.string.chatbot_trigger_thank_you).lowercase(Locale.ROOT))
            || message.contains(context.getString(R.string.chatbot_trigger_thanks).lowercase(Locale.ROOT))

        ) {

            return context.getString(R.string.chatbot_message_no_problem)

        }

        // These two checks use literal text rather than resources, so they do not follow the app's
        // translations. Both must appear somewhere in the message: "what time is it?" matches,
        // while "what time is it" without the question mark falls through to the fallback reply.
        if (message.contains("time") && message.contains("?")) {

            val timeStamp = Timestamp(System.currentTimeMillis())
            // The pattern gives a two-digit day, month, four-digit year and 24-hour hour and
            // minute. It is formatted in the device's default locale and time zone.
            return SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(timeStamp.time))

        }

        // Reached only when no earlier check matched.
        return context.getString(R.string.chatbot_message_what_was_that)

    }
}
