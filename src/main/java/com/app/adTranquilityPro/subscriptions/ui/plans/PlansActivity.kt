/*
 * Shows the subscription plans screen and routes the user on after a purchase. On create, the
 * header title is set from stored subscription state and the pager is prepared. Once the view
 * model delivers its latest token, plans are loaded, sorted by total price, bound to a swipeable
 * pager with dot indicators and opened on the popular plan. A buy tap runs the view model's
 * purchase stream behind a loading overlay. On success it opens an instruction screen chosen by
 * which plans are active. The purchase subscription is replaced on each buy and disposed only when
 * the activity finishes.
 */
package com.app.adTranquilityPro.subscriptions.ui.plans

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import autodispose2.AutoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.extensions.canHandleAutoStart
import com.app.adTranquilityPro.app.extensions.showToast
import com.app.adTranquilityPro.app.ui.BaseActivity
import com.app.adTranquilityPro.app.ui.views.LoadingView
import com.app.adTranquilityPro.billing.domain.PurchaseStatus
import com.app.adTranquilityPro.onboarding.ui.instructions.InstructionActivity
import com.app.adTranquilityPro.onboarding.ui.view.IndicatorsView
import com.app.adTranquilityPro.subscriptions.ui.verify.ActiveSubscriptionsInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class PlansActivity : BaseActivity() {

    /**
     * Stays null until plans load, so onResume does nothing before then.
     */
    private var adapter: PlansAdapter? = null
    private var planInfoBuy: PlanInfo? = null
    private val viewModel: PlansViewModel by viewModel()
    /**
     * Starts disposed, so the first dispose() in onBuyClicked or onPause is a harmless no-op.
     */
    private var verifyPurchaseDisposable: Disposable = Disposable.disposed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_plans)

        setupHeader()

        viewModel.billingClient.loadPlanView()

        initViewPager()
        // Plans are loaded and active plans checked only after the token callback fires; the work
        // runs in lifecycleScope, so that coroutine is cancelled when the activity is destroyed.
        viewModel.getLatestToken {
            lifecycleScope.launch {
                loadPlans()
                viewModel.checkActivePlans()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the plan pages every time the screen returns to the foreground.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Title choice example: subscription active, ever bought, redirect 0, planGroup 2, both
     * privacy and spam active. The exclusive check fails, the preferences group is 2, so the title
     * is plans_title_subscribed. If the redirect is neither 1 nor 2 and planGroup is 0, the
     * layout's own title text is kept.
     */
    private fun setupHeader() {
        val ifEverBought: Boolean = viewModel.ifEverBought
        if (viewModel.billingClient.subscriptionsPreferences.isUserSubscriptionActive) {
            val planRedirect = viewModel.getPlanRedirect()
            val planGroup = viewModel.planGroup
            if (ifEverBought) {
                if (planRedirect == 2) {
                    findViewById<TextView>(R.id.titleTextView).text = getText(R.string.plans_title_subscribed)
                } else if (planRedirect == 1) {
                    findViewById<TextView>(R.id.titleTextView).text = getText(R.string.plans_title_subscribed_spam)
                } else if (planGroup != 0) {
                    // True when exactly one of the privacy and spam plans is active.
                    if ((!viewModel.billingClient.subscriptionsPreferences.privacyPlanInfo.isActive()
                                && viewModel.billingClient.subscriptionsPreferences.spamPlanInfo.isActive())
                        || (viewModel.billingClient.subscriptionsPreferences.privacyPlanInfo.isActive()
                                && !viewModel.billingClient.subscriptionsPreferences.spamPlanInfo.isActive()))
                        findViewById<TextView>(R.id.titleTextView).text = getText(R.string.plans_title_subscribed_both)
                    else {
                        // This reads planGroup from the preferences, while the branch above tested
                        // the view model's planGroup.
                        if (viewModel.billingClient.subscriptionsPreferences.planGroup == 2)
                            findViewById<TextView>(R.id.titleTextView).text = getText(R.string.plans_title_subscribed)
                        else if (viewModel.billingClient.subscriptionsPreferences.planGroup == 3)
                            findViewById<TextView>(R.id.titleTextView).text = getText(R.string.plans_title_subscribed_spam)
                        else
                            findViewById<TextView>(R.id.titleTextView).text = getText(R.string.plans_title_subscribed_both)
                    }
                }
            } else {
                findViewById<TextView>(R.id.titleTextView).text = getText(R.string.plans_title)
            }
        } else {
            findViewById<TextView>(R.id.titleTextView).text = getText(R.string.plans_title)
        }
        // Calls the superclass back handling directly rather than this activity's own.
        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            super.onBackPressed()
        }
    }

    /**
     * Maps the proration mode of the featured plan to a subtitle. Modes 5, 3 and 4 each have a
     * trial and a non-trial text; any other mode, or never having bought, gives the active text.
     * The back button listener is set again here with the same behaviour as in setupHeader.
     */
    private fun setupSubs(prorationMode: Int) {
        val ifEverBought: Boolean = viewModel.ifEverBought
        if (viewModel.billingClient.subscriptionsPreferences.isUserSubscriptionActive) {
            if (ifEverBought) {
                if (prorationMode == 5) {
                    if (viewModel.ifTrialing) {
                        findViewById<TextView>(R.id.subtitleTextView).text =
                            getText(R.string.plans_sub_title_immediate_trial)
                    } else {
                        findViewById<TextView>(R.id.subtitleTextView).text =
                            getText(R.string.plans_sub_title_immediate)
                    }
                } else if (prorationMode == 3) {
                    if (viewModel.ifTrialing) {
                        findViewById<TextView>(R.id.subtitleTextView).text =
                            getText(R.string.plans_sub_title_upgrade_trial)
                    } else {
                        findViewById<TextView>(R.id.subtitleTextView).text =
                            getText(R.string.plans_sub_title_upgrade)
                    }
                } else if (prorationMode == 4) {
                    if (viewModel.ifTrialing) {
                        findViewById<TextView>(R.id.subtitleTextView).text =
                            getText(R.string.plans_sub_title_downgrade_trial)
                    } else {
                        findViewById<TextView>(R.id.subtitleTextView).text =
                            getText(R.string.plans_sub_title_downgrade)
                    }
                } else {
                    findViewById<TextView>(R.id.subtitleTextView).text =
                        getText(R.string.plans_sub_title_active)
                }
            } else {
                findViewById<TextView>(R.id.subtitleTextView).text =
                    getText(R.string.plans_sub_title_active)
            }
        } else {
            findViewById<TextView>(R.id.subtitleTextView).text = getText(R.string.plans_sub_title)
        }
        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()

        // A purchase in progress survives ordinary pauses and is cancelled only when the screen is
        // closing.
        if (isFinishing) {
            verifyPurchaseDisposable.dispose()
        }

        // loadPlanView runs on every pause as well as in onCreate.
        viewModel.billingClient.loadPlanView()
    }

    private fun initViewPager() {
        findViewById<ViewPager>(R.id.pagerPlans).setPageTransformer(
            false,
            CustPagerTransformer(this)
        )
        findViewById<ViewPager>(R.id.pagerPlans).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) { }

            // Keeps the highlighted dot in step with the visible page.
            override fun onPageSelected(position: Int) {
                findViewById<IndicatorsView>(R.id.indicatorView).setSelectedIndex(position)
            }

            override fun onPageScrollStateChanged(state: Int) { }
        })
    }

    /**
     * The plan query runs on the IO scheduler, and results arrive on the main thread. The
     * subscription is disposed through the activity lifecycle. Errors are only printed, leaving
     * the pager empty.
     */
    private fun loadPlans() {
        viewModel.loadPlans()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe({
            findViewById<IndicatorsView>(R.id.indicatorView).apply {
                visibility = View.VISIBLE
                setSelectedColor(R.color.apple)
                // The dot count uses the unsorted list, which has the same size as the sorted one.
                setDotsCount(it.size)
            }
            // Pages are ordered by ascending totalPrice. The proration mode passed to the adapter
            // is estimated from it[0], the first plan of the unsorted list, and is null when the
            // view model reports no plans.
            adapter =
                PlansAdapter(
                    it.sortedBy { planInfo -> planInfo.totalPrice }.map { planInfo ->
                        // Without Stripe plans and redirect, every plan is shown under the pro title
                        planInfo.copy(
                            title = if (viewModel.getPlanRedirect() == 0 && viewModel.stripePlansAreEmpty)
                                getString(R.string.plan_pro_title)
                            else planInfo.title
                        )
                    },
                    viewModel.plansAreEmpty,
                    viewModel.ifOneActive,
                    viewModel.ifEverBought,
                    viewModel.ifTrialing,
                    if (viewModel.plansAreEmpty) null else viewModel.estimateProrationMode(it[0]),
                    { planInfo -> onBuyClicked(planInfo) }
                )
            findViewById<ViewPager>(R.id.pagerPlans).adapter = adapter
            // Index of the first popular plan in price order, or -1 if none is popular. Example:
            // prices 9.99 (popular) and 4.99 sort to 4.99, 9.99, giving index 1.
            val popularPlanIndex =
                it.sortedBy { planInfo -> planInfo.totalPrice }.indexOfFirst { it.isPopular }
            // With no plans the subtitle keeps its layout text.
            if (!viewModel.plansAreEmpty) {
                setupSubs(
                    viewModel.estimateProrationMode(
                        it.sortedBy { planInfo ->
                            planInfo.totalPrice
                        }[if (popularPlanIndex < 0) 0 else popularPlanIndex]
                    )
                )
            }
            // Jumps to the popular plan without animation, falling back to the cheapest plan.
            findViewById<ViewPager>(R.id.pagerPlans).setCurrentItem(
                if (popularPlanIndex < 0) 0 else popularPlanIndex, false
            )
        }, Throwable::printStackTrace)
    }

    /**
     * Passed to the adapter as its buy callback.
     */
    internal fun onBuyClicked(planInfo: PlanInfo) {
        findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE

        // Cancels any earlier purchase flow so only one result can update the screen.
        verifyPurchaseDisposable.dispose()

        // This stream is not tied to the lifecycle scope; it is disposed on the next buy or in
        // onPause when finishing.
        verifyPurchaseDisposable = viewModel.buyPlan(planInfo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ verifyPurchaseData ->

                findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE

                // Only Success and a Failed status produce a visible outcome; any other result
                // just hides the overlay.
                when (verifyPurchaseData) {
                    is VerifyPurchaseData.Success -> openNextScreen(verifyPurchaseData.info)

                    is VerifyPurchaseData.Other -> {
                        when (verifyPurchaseData.status) {
                            is PurchaseStatus.Failed -> {
                                showToast(R.string.plans_payment_error)
                            }
                        }
                    }
                }
            }, {
                // A stream error hides the overlay without any message.
                findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
            })
    }

    /**
     * Routing depends on which plans are active. When privacy is active or paused and spam is not
     * active, a device where canHandleAutoStart is false gets the plain instruction screen.
     * Otherwise that case gets the VPN-only intent. Every other combination gets the not-only-VPN
     * intent.
     */
    private fun openNextScreen(info: ActiveSubscriptionsInfo) {
        if ((info.privacyPlanInfo.isActive() || info.privacyPlanInfo.isPaused)
            && !info.spamPlanInfo.isActive() && !canHandleAutoStart()
        ) {
            startActivity(Intent(this, InstructionActivity::class.java))
        } else if ((info.privacyPlanInfo.isActive() || info.privacyPlanInfo.isPaused)
            && !info.spamPlanInfo.isActive()
        ) {
            startActivity(InstructionActivity.getIntentHasOnlyVpn(this))
        } else {
            startActivity(InstructionActivity.getIntentNotOnlyVpn(this))
        }
        // Finishes this activity and the ones below it with the same affinity, so back does not
        // return to the plans.
        finishAffinity()
    }
}
