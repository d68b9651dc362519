/*
 * A View that draws a centred row of circles. Each setter stores its value and invalidates the
 * view. setDotsCount also requests a new layout, because the measured width depends on the count.
 * Radius and spacing are dp values scaled by the screen density once, when the view is built.
 */
package com.app.adTranquilityPro.onboarding.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * A row of page dots; the dot of the selected page is drawn in the selected colour.
 */
class IndicatorsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val density = resources.displayMetrics.density
    private val dotRadius = DOT_RADIUS_DP * density
    private val dotSpacing = DOT_SPACING_DP * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var dotsCount = 0
    private var selectedIndex = 0
    private var selectedColor = Color.DKGRAY

    fun setDotsCount(count: Int) {
        dotsCount = count
        requestLayout()
        invalidate()
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        invalidate()
    }

    fun setSelectedColor(@ColorRes colorRes: Int) {
        selectedColor = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: 3 dots at density 2 give a radius of 8 px and spacing of 16 px, so the width is
        // 3·16 + 2·16 = 80 px plus horizontal padding. With 0 dots, coerceAtLeast keeps the
        // spacing term from going negative, and the width is the padding alone.
        val width = (dotsCount * 2 * dotRadius + (dotsCount - 1).coerceAtLeast(0) * dotSpacing).toInt() +
                paddingLeft + paddingRight
        val height = (2 * dotRadius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rowWidth = dotsCount * 2 * dotRadius + (dotsCount - 1).coerceAtLeast(0) * dotSpacing
        // The row is centred in the full width, and x is the first dot's centre. Example: a width
        // of 100 and a row of 80 put the centres at 18, 50 and 82.
        var x = (width - rowWidth) / 2 + dotRadius
        val y = height / 2f
        for (index in 0 until dotsCount) {
            // An index outside 0 until dotsCount leaves every dot unselected.
            paint.color = if (index == selectedIndex) selectedColor else UNSELECTED_COLOR
            canvas.drawCircle(x, y, dotRadius, paint)
            x += 2 * dotRadius + dotSpacing
        }
    }

    private companion object {
        /**
         * Both sizes are in dp and are multiplied by density at construction.
         */
        const val DOT_RADIUS_DP = 4f
        const val DOT_SPACING_DP = 8f
        const val UNSELECTED_COLOR = Color.LTGRAY
    }
}
