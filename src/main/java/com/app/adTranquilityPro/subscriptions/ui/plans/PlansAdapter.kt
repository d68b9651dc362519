/*
 * Creates a PlanView for each position the ViewPager asks for, gives it the same shared flags, and
 * adds it to the container. The view itself is the key object returned, so isViewFromObject
 * compares identity and destroyItem removes that same view.
 */
package com.app.adTranquilityPro.subscriptions.ui.plans

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.app.adTranquilityPro.subscriptions.ui.view.PlanView

/**
 * One PlanView page per plan; choosing a page's plan calls onBuyClicked with it.
 */
class PlansAdapter(
    private val plans: List<PlanInfo>,
    private val plansAreEmpty: Boolean,
    private val isOneActive: Boolean,
    private val everBought: Boolean,
    private val isTrialing: Boolean,
    private val curProration: Int?,
    private val onBuyClicked: (PlanInfo) -> Unit,
) : PagerAdapter() {

    /**
     * The page count is the size of the list passed in; the adapter never changes the list.
     */
    override fun getCount(): Int = plans.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val info = plans[position]
        val view = PlanView(container.context).apply {
            plInfo = info
            plansAreEmpty = this@PlansAdapter.plansAreEmpty
            isOneActive = this@PlansAdapter.isOneActive
            everBought = this@PlansAdapter.everBought
            isTrialing = this@PlansAdapter.isTrialing
            curProration = this@PlansAdapter.curProration
            // Captures this page's info, so the callback reports the plan of the page that was
            // pressed.
            onPlanClicked = { onBuyClicked(info) }
            render(info)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key object is always the PlanView added in instantiateItem, so the cast holds.
        container.removeView(`object` as View)
    }
}
