/*
 * Wraps a Kotlin function as an RxJava Consumer, so accept calls it and drops its result.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import io.reactivex.rxjava3.functions.Consumer

internal class FunctionConsumer<T, R>(private val function: (T) -> R) : Consumer<T> {
    override fun accept(t: T) {
        function(t)
    }
}
