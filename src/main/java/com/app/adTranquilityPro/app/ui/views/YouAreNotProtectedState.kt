package com.app.adTranquilityPro.app.ui.views

import com.app.adTranquilityPro.R

/**
 * text is the message body and title is the title, both string resource ids. The 0 values in
 * Hidden are never passed to updateText.
 */
sealed class YouAreNotProtectedState {
    abstract val text: Int
    abstract val title: Int
    object Hidden: YouAreNotProtectedState() {
        override val text = 0
        override val title = 0
    }
    object AllPlansDisabled: YouAreNotProtectedState() {
        override val text = R.string.warning_text
        override val title = R.string.warning_text_title
    }
    object PSExceeded: YouAreNotProtectedState() {
        override val text = R.string.warning_text_ps_exceeded
        override val title = R.string.warning_text_ps_exceeded_title
    }
    object SSDisabled: YouAreNotProtectedState() {
        override val text = R.string.warning_text_ss_disabled_spam
        override val title = R.string.warning_text_ss_disabled_title
    }
    object PSDisabled: YouAreNotProtectedState() {
        override val text = R.string.warning_text_ss_disabled_privacy
        override val title = R.string.warning_text_ps_disabled_title
    }
}
