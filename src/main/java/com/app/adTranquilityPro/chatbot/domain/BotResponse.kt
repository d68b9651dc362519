package com.app.adTranquilityPro.chatbot.domain

import android.content.Context
import com.app.adTranquilityPro.R
import java.sql.Date
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

// Returns a simple message from the robot
object BotResponse
{
    // Triggers are checked top to bottom and the first match wins, so a message holding several
    // triggers gets the reply of the earliest branch. Matching is a case-insensitive substring
    // test under the root locale on both sides, so a trigger also matches inside a longer word.
    // With no match, the default reply comes back as written.
    fun basicResponses(_message: String, context: Context): String
    {

        //When a certain keyword/trigger is found in the message, the matching reply is returned
        return when {

            // Contact triggers
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_contact).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_click_contact)

            // Several triggers share one reply. Reordering within a group changes nothing, but
            // moving a group changes which reply wins.
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_support).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_click_contact)

            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_write).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_click_contact)

            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_email).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_click_contact)


            //How to know if the app is working
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_working).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_how_to_know) + " https://help.example/hc/en-us/articles/360014282140-What-is-the-App"

            //How to know if the app is running
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_is_on).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_how_to_know) + " https://help.example/hc/en-us/articles/360014282140-What-is-the-App"

            //How to know if the app is running
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_is_it_on).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_how_to_know) + " https://help.example/hc/en-us/articles/360014282140-What-is-the-App"

            //What is the app
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_adt).toLowerCase(Locale.ROOT))
           -> context.getString(R.string.chatbot_message_what_is_adt) + " https://help.example/hc/en-us/articles/360014282140-What-is-the-App"

            //What is the app
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_is_ad).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_what_is_adt) + " https://help.example/hc/en-us/articles/360014282140-What-is-the-App"

            //What is the app
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_is_it).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_what_is_adt) + " https://help.example/hc/en-us/articles/360014282140-What-is-the-App"

            //What is the app
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_is_this).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_what_is_adt) + " https://help.example/hc/en-us/articles/360014282140-What-is-the-App"

            ///Hello trigger
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_hello).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_hello_there)

            //hi trigger
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_hi).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_hello_there)

            //Hey trigger
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_hey).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_hello_there)

            //How to activate the app
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_activate).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_install_activate) + " https://help.example/hc/en-us/articles/360014349919-Install-and-Activate-the-Mobile-App"

            //How to activate the app
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_activating).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_install_activate) + " https://help.example/hc/en-us/articles/360014349919-Install-and-Activate-the-Mobile-App"

            //How to install the app
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_install).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_install_activate) + " https://help.example/hc/en-us/articles/360014349919-Install-and-Activate-the-Mobile-App"

            //How to install the app
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_installing).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_install_activate) + " https://help.example/hc/en-us/articles/360014349919-Install-and-Activate-the-Mobile-App"

            //How are you trigger
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_how_are_you).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_pretty_good)

            //Thank you trigger
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_thank_you).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_no_problem)

            //Thanks trigger
            _message.toLowerCase(Locale.ROOT).contains(context.getString(R.string.chatbot_trigger_thanks).toLowerCase(Locale.ROOT))
            -> context.getString(R.string.chatbot_message_no_problem)


            //Asking for the time returns the current date and time
            _message.toLowerCase(Locale.ROOT).contains("time") && _message.toLowerCase(Locale.ROOT).contains("?")
            ->
            {
                // Reached only when no earlier trigger matched and the message contains both
                // "time" and "?". "time" is a fixed English word, not a string resource, so it is
                // not translated.
                val timeStamp = Timestamp(System.currentTimeMillis())
                // A new formatter is built on every call because SimpleDateFormat keeps mutable
                // state. It uses the device's default locale and time zone. HH is the 24-hour
                // clock, so 2:05 pm prints as 14:05 after the day/month/year part.
                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
                // Only the epoch milliseconds of the timestamp are used, so this Date holds the
                // same instant.
                sdf.format(Date(timeStamp.time))
            }

            //A default message that will always show unless there's a reply trigger found in the above "when" statement
            else -> context.getString(R.string.chatbot_message_what_was_that)
        }
    }
}
