/*
 * Shows one subscription plan as a card that fills its prices, titles, period and colours from a
 * PlanInfo passed to render. The public flags plansAreEmpty, curProration and isTrialing are read
 * during render, so they must be set before calling it. Changing them later has no effect until
 * render runs again. A tap on the choose-plan area calls onPlanClicked.
 */
package com.app.adTranquilityPro.subscriptions.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.extensions.dpToPx
import com.app.adTranquilityPro.subscriptions.ui.plans.PlanInfo
import com.app.adTranquilityPro.subscriptions.ui.plans.PlanType
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import java.text.DecimalFormat

class PlanView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * The click listener reads this property at tap time, so a handler assigned after construction
     * is still used.
     */
    var onPlanClicked: () -> Unit = {}
    var plInfo: PlanInfo? = null

    var isTrialing: Boolean = false
    var isOneActive: Boolean = false

    /**
     * Chooses which billed-amount text render shows. The cases are traced at the when block in
     * render.
     */
    var curProration: Int? = null
    var plansAreEmpty: Boolean = false
    var everBought: Boolean = false

    init {

        // The layout is inflated with this view as its root, so its children become children of
        // this LinearLayout. Every findViewById in this class depends on that.
        LayoutInflater.from(context).inflate(R.layout.item_plan, this)
        orientation = VERTICAL
        findViewById<FrameLayout>(R.id.choosePlanView).setOnClickListener {
            onPlanClicked.invoke()
        }
    }

    fun render(info: PlanInfo) {
        // Popular plans use apple and the others use blue_light. The same colour is reused for the
        // card border, the price text, the popular badge and the choose-plan background.
        val gradientColor = ContextCompat.getColor(
            context,
            if (info.isPopular) R.color.apple else R.color.blue_light
        )

        // Each render builds a fresh white card drawable with 12dp corners and a 4dp border in the
        // plan colour.
        findViewById<ConstraintLayout>(R.id.viewContent).background = MaterialShapeDrawable(
            ShapeAppearanceModel.builder().setAllCornerSizes(dpToPx(context, 12f)).build()
        )
            .apply {
                strokeWidth = dpToPx(context, 4f)
                fillColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
                strokeColor = ColorStateList.valueOf(gradientColor)
            }

        findViewById<AppCompatTextView>(R.id.priceTextView).setTextColor(gradientColor)
        findViewById<TextView>(R.id.subTitleTextView)
            .setText(
                when (info.type) {
                    is PlanType.PerWeek -> R.string.plans_1week_title
                    is PlanType.PerMonth -> R.string.plans_1month_title
                    is PlanType.PerThreeMonths -> R.string.plans_3months_title
                    is PlanType.PerYear -> R.string.plans_year_title
                    else -> R.string.plans_unknown_title
                }
            )

        // "0.##" keeps at most two decimals and drops trailing zeros, using the default locale's
        // symbols. For example, 4.5 becomes "4.5", 10.0 becomes "10" and 3.999 becomes "4".
        val decimal = DecimalFormat("0.##")
        val formattedPrice: String = decimal.format(info.totalPrice)

        findViewById<TextView>(R.id.titleTextView).text = info.title
        findViewById<AppCompatTextView>(R.id.priceTextView).text =
            "$formattedPrice ${info.currencyCode}"

        // The undiscounted price is compared as text with the formatted price. For example, "9.99"
        // against "9.99" hides the old price, while "12" against "9.99" shows "12" struck through.
        // The strike-through flag is only ever added; the other branch hides the view instead of
        // clearing it.
        if (info.totalPriceWithoutDiscount != decimal.format(info.totalPrice)) {
            findViewById<TextView>(R.id.oldPriceTextView).text =
                "${info.totalPriceWithoutDiscount} ${info.currencyCode}"
            findViewById<TextView>(R.id.oldPriceTextView).apply {
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(R.id.oldPriceTextView).visibility = View.GONE
        }
        val formattedPriceMounth = "${decimal.format(info.totalPrice)} ${info.currencyCode}"
        findViewById<AppCompatTextView>(R.id.descrTextView).setTextColor(resources.getColor(R.color.disabled_new))

        // When plansAreEmpty is set, the proration and trial flags are ignored and the plain
        // billed amount is shown.
        if (plansAreEmpty) {
            Log.e("tagDebug", findViewById<AppCompatTextView>(R.id.descrTextView).visibility.toString())
            findViewById<AppCompatTextView>(R.id.descrTextView).text =
                context.getString(R.string.plans_billed_amount, formattedPriceMounth)
        } else {
            // The assignment that runs last wins. A curProration of 3, 4 or 5 shows the up/down
            // text, in its trial form when isTrialing is set. Any other value, including null,
            // shows the plain billed amount.
            when {
                curProration == 3 -> {
                    findViewById<AppCompatTextView>(R.id.descrTextView).text =
                        context.getString(R.string.plans_billed_amount, formattedPriceMounth)
                    findViewById<AppCompatTextView>(R.id.descrTextView).text = if (isTrialing) {
                        context.getString(
                            R.string.plans_billed_amount_updown_trial,
                            formattedPriceMounth
                        )
                    } else {
                        context.getString(R.string.plans_billed_amount_updown, formattedPriceMounth)
                    }
                }

                // This branch also catches null, since null is neither 4 nor 5.
                curProration != 4 && curProration != 5 -> findViewById<AppCompatTextView>(R.id.descrTextView).text =
                    context.getString(R.string.plans_billed_amount, formattedPriceMounth)

                isTrialing -> findViewById<AppCompatTextView>(R.id.descrTextView).text =
                    context.getString(R.string.plans_billed_amount_updown_trial, formattedPriceMounth)

                else -> findViewById<AppCompatTextView>(R.id.descrTextView).text =
                    context.getString(R.string.plans_billed_amount_updown, formattedPriceMounth)
            }
        }

        if (info.isPopular) renderPopular(gradientColor) else findViewById<TextView>(R.id.popularView)
            .visibility = View.GONE

        // A month count takes priority over a week count. The count is both the plural quantity
        // and the format argument: 3 months selects the plural form for 3 and inserts "3". If
        // neither count is set, the method throws after the texts above have already been updated.
        val period = if (info.type.monthsNumber != null) {
            context.resources.getQuantityString(
                R.plurals.month_plan,
                info.type.monthsNumber!!,
                info.type.monthsNumber
            )
        } else if (info.type.weeksNumber != null) {
            context.resources.getQuantityString(
                R.plurals.week_plan,
                info.type.weeksNumber!!,
                info.type.weeksNumber
            )
        } else throw IllegalArgumentException("wrong PlanType period")

        findViewById<AppCompatTextView>(R.id.offerTextView).text =
            context.getString(R.string.plans_billed_footer, period)
        // The choose-plan background takes the same colour as the card border.
        renderChoosePlan(gradientColor)
        // Requests a new layout pass so the price and footer views are measured again after their
        // text changed.
        findViewById<AppCompatTextView>(R.id.priceTextView).requestLayout()
        findViewById<AppCompatTextView>(R.id.offerTextView).requestLayout()
    }

    /**
     * Shows the popular badge with rounded top corners, filled with the plan colour.
     */
    private fun renderPopular(bgColor: Int) {
        findViewById<TextView>(R.id.popularView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.popularView).background = MaterialShapeDrawable(
            ShapeAppearanceModel.builder().setTopRightCornerSize(dpToPx(context, 8f))
                .setTopLeftCornerSize(dpToPx(context, 8f)).build()
        ).apply {
            fillColor = ColorStateList.valueOf(bgColor)
        }
    }

    /**
     * Only the bottom corners of the choose-plan background are rounded, at 8dp, and it is filled
     * with the plan colour.
     */
    private fun renderChoosePlan(bgColor: Int) {
        findViewById<FrameLayout>(R.id.choosePlanView).background =
            MaterialShapeDrawable(
                ShapeAppearanceModel.builder()
                    .setBottomRightCornerSize(dpToPx(context, 8f))
                    .setBottomLeftCornerSize(dpToPx(context, 8f)).build()
            ).apply {
                fillColor = ColorStateList.valueOf(bgColor)
            }
    }
}
