/*
 * Strips the underline from a TextView's links by copying its text and laying a span for the same
 * URL over each URLSpan, with drawing that turns underlining off.
 */
package com.app.adTranquilityPro.chatbot.ui

import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.widget.TextView

fun TextView.removeLinksUnderline() {
    val spannable = SpannableString(text)
    for (u in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
        spannable.setSpan(
            object : URLSpan(u.url) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            },
            spannable.getSpanStart(u),
            spannable.getSpanEnd(u),
            0
        )
    }
    // Text with no URLSpans is set back as an unchanged copy.
    text = spannable
}
