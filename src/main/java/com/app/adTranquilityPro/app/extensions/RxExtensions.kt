/*
 * Wraps RxJava 2 Completable, Single, Maybe and Flowable as their RxJava 3 types through
 * RxJavaBridge, so they can be combined with RxJava 3 operators.
 */
package com.app.adTranquilityPro.app.extensions

import hu.akarnokd.rxjava3.bridge.RxJavaBridge
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

/**
 * RxJava 2 sources (Fuel, Room) turned into their RxJava 3 counterparts.
 */
fun io.reactivex.Completable.toV3Completable(): Completable = RxJavaBridge.toV3Completable(this)

/**
 * T is bounded to Any because RxJava 3 sources cannot carry null values.
 */
fun <T : Any> io.reactivex.Single<T>.toV3Single(): Single<T> = RxJavaBridge.toV3Single(this)

fun <T : Any> io.reactivex.Maybe<T>.toV3Maybe(): Maybe<T> = RxJavaBridge.toV3Maybe(this)

fun <T : Any> io.reactivex.Flowable<T>.toV3Flowable(): Flowable<T> = RxJavaBridge.toV3Flowable(this)
