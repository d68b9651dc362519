/*
 * Fetches the current UTC time from worldtimeapi.org and returns it in epoch milliseconds. If the
 * request fails, it falls back to the device clock.
 */
package com.app.adTranquilityPro.analytics.api

import com.app.adTranquilityPro.analytics.api.response.WorldTimeResponse
import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class RestWorldTimeApi : WorldTimeApi {
    override fun getWorldTime(): Long {
        // Blocks the calling thread until the GET on the IO dispatcher returns.
        return runBlocking(Dispatchers.IO) {
            val (_, _, result) = "https://worldtimeapi.org/api/timezone/utc".httpGet().responseString()
            val (data, error) = result
            if (error == null) {
                val worldTime = Gson().fromJson(data, WorldTimeResponse::class.java)
                // The service returns seconds, so a unixtime of 5 becomes 5000, matching
                // currentTimeMillis units.
                worldTime.unixtime * 1000
            } else {
                // Fall back to the device clock when the time service can't be reached
                error.printStackTrace()
                System.currentTimeMillis()
            }
        }
    }
}
