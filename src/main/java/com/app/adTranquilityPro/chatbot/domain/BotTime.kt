/*
 * Formats the current system time as a 24-hour hours:minutes string, so 3:07 PM becomes "15:07".
 */
package com.app.adTranquilityPro.chatbot.domain

import java.sql.Date
import java.sql.Timestamp
import java.text.SimpleDateFormat

//Set timestamp for chat
object BotTime {
    fun timeStamp(): String
    {
        val timeStamp = Timestamp(System.currentTimeMillis())
        // With no zone given, the device's default time zone decides the hour shown.
        val sdf = SimpleDateFormat("HH:mm")
        return sdf.format(Date(timeStamp.time))
    }

}
