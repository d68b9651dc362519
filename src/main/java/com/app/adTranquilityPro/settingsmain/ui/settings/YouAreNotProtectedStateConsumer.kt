package com.app.adTranquilityPro.settingsmain.ui.settings

import com.app.adTranquilityPro.app.ui.views.YouAreNotProtectedState

import io.reactivex.rxjava3.functions.Consumer

/**
 * An RxJava Consumer whose accept ignores each YouAreNotProtectedState, null included, so
 * subscribing with it reacts to nothing.
 */
internal object YouAreNotProtectedStateConsumer : Consumer<YouAreNotProtectedState> {
    override fun accept(state: YouAreNotProtectedState?) {
        //do nothing
    }
}
