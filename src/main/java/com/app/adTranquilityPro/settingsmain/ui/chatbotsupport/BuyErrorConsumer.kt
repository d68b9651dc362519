/*
 * Accepts any Throwable and logs an empty info message tagged rs.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

internal val buyErrorConsumer = Consumer<Throwable> { t ->
    Log.i("rs", "")
}
