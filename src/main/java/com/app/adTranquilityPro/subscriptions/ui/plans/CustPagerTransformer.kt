/*
 * Scales and fades each ViewPager page by its distance from the centre, capped at one page, and
 * shifts it toward the centre by a fixed dp amount.
 */
package com.app.adTranquilityPro.subscriptions.ui.plans

import android.content.Context
import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.min

/**
 * Shrinks and fades the plan pages beside the current one.
 */
class CustPagerTransformer(context: Context) : ViewPager.PageTransformer {

    /**
     * The dp value is converted to pixels once; at density 2 this is 48 px.
     */
    private val sidePageShift = SIDE_PAGE_SHIFT_DP * context.resources.displayMetrics.density

    override fun transformPage(page: View, position: Float) {
        val offset = min(1f, abs(position))
        // For example, position 0.5 gives offset 0.5, scale 0.925 and alpha 0.8. Position 2 is
        // capped at scale 0.85 and alpha 0.6.
        val scale = 1f - (1f - MIN_SCALE) * offset
        page.scaleX = scale
        page.scaleY = scale
        page.alpha = 1f - (1f - MIN_ALPHA) * offset
        // The shift is not capped, so a page two positions away moves twice as far.
        page.translationX = -position * sidePageShift
    }

    private companion object {
        const val MIN_SCALE = 0.85f
        const val MIN_ALPHA = 0.6f
        const val SIDE_PAGE_SHIFT_DP = 24
    }
}
