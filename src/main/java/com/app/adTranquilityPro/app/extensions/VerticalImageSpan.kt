/*
 * An image span that centres its drawable on the middle of the text instead of resting it on the
 * baseline. getSize widens the line metrics enough to fit the drawable around that centre, and
 * draw places the drawable at the same centre. Both steps use the same centre formula, so the
 * space reserved matches the space drawn.
 */
package com.app.adTranquilityPro.app.extensions

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An ImageSpan drawn centred on the text line instead of on its baseline. The drawable's bounds
 * must be set.
 */
class VerticalImageSpan(drawable: Drawable) : ImageSpan(drawable) {

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val bounds = drawable.bounds
        if (fm != null) {
            val paintFm = paint.fontMetricsInt
            val drawableHeight = bounds.height()
            // centerY is the midpoint between ascent and descent, measured from the baseline. For
            // ascent -20 and descent 6 it is -7. A 30 px drawable then gives ascent min(-20, -22)
            // = -22 and descent max(6, 8) = 8, so the line grows only by what the image needs.
            val centerY = paintFm.ascent + (paintFm.descent - paintFm.ascent) / 2
            fm.ascent = minOf(paintFm.ascent, centerY - drawableHeight / 2)
            fm.top = fm.ascent
            fm.descent = maxOf(paintFm.descent, centerY + drawableHeight / 2)
            fm.bottom = fm.descent
        }
        // The reported width is bounds.right, which equals the drawable's width only when its
        // bounds start at x 0.
        return bounds.right
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val paintFm = paint.fontMetricsInt
        // y is the baseline. With y 100, ascent -20 and descent 6, centerY is 93, and a 30 px
        // drawable is drawn from 78 to 108.
        val centerY = y + paintFm.ascent + (paintFm.descent - paintFm.ascent) / 2
        // save and restore undo the translate, so text drawn after the span is not shifted.
        canvas.save()
        canvas.translate(x, (centerY - drawable.bounds.height() / 2).toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
