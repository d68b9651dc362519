package com.app.adTranquilityPro.app.eventbus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * App-wide bus: every subscriber gets each event sent after it subscribed.
 */
object MessageEventBus {

    private val events: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) {
        events.onNext(event)
    }

    fun toObservable(): Observable<Any> = events.hide()
}
