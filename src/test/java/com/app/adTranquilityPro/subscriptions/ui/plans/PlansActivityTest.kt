/*
 * Robolectric tests of the plans screen and PlansViewModel, using the Play Billing stub, whose
 * catalogue holds three plans. openPlans builds PlansActivity and collects its pages in price
 * order. buyShownPlan then presses the choose button on the page the pager shows. BillingStandIn
 * carries state across calls: setNextPurchasePaid makes only the next launchBillingFlow answer as
 * paid. A paid purchase is checked through what TestBackend recorded, including the install
 * referrer answered by a stub Play Store service.
 */
package com.app.adTranquilityPro.subscriptions.ui.plans

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.ReplacementMode
import com.android.billingclient.api.BillingStandIn
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.TestBackend
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.views.LoadingView
import com.app.adTranquilityPro.onboarding.ui.instructions.InstructionActivity
import com.app.adTranquilityPro.onboarding.ui.view.IndicatorsView
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.ui.view.PlanView
import com.app.adTranquilityPro.waitUntil
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlansActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    @After
    fun tearDown() {
        stopKoin()
    }

    /** Opens the plans screen and waits for its pages; returns the pages in pager order. */
    private fun openPlans(): Pair<PlansActivity, List<PlanView>> {
        // setup() takes the activity through create, start and resume, so plan loading starts
        // here.
        val activity = Robolectric.buildActivity(PlansActivity::class.java).setup().get()
        val pager = activity.requireViewById<ViewPager>(R.id.pagerPlans)
        // The adapter is set only once the plans have loaded asynchronously; idling then lays out
        // the pages, so childCount covers all of them.
        waitUntil { pager.adapter != null }
        shadowOf(Looper.getMainLooper()).idle()
        // Sorting by price makes the list match pager order for this catalogue (weekly, monthly,
        // yearly), which buyShownPlan relies on when it indexes by currentItem: item 1 is the 9.99
        // monthly plan.
        val pages = (0 until pager.childCount).map { pager.getChildAt(it) as PlanView }
            .sortedBy { it.plInfo!!.totalPrice }
        return activity to pages
    }

    private fun buyShownPlan(activity: PlansActivity, pages: List<PlanView>) {
        // Relies on the pages being in pager order, as openPlans leaves them.
        val shown = pages[activity.requireViewById<ViewPager>(R.id.pagerPlans).currentItem]
        shown.requireViewById<FrameLayout>(R.id.choosePlanView).performClick()
        // The loading view shows right after the click, before the billing answer arrives on a
        // later turn of the main looper.
        assertEquals(View.VISIBLE, activity.requireViewById<LoadingView>(R.id.loadingView).visibility)
    }

    @Test
    fun listsPlansAndRefusesUnpaidPurchase() {
        // ensureStarted is enough here, because this test changes no backend state.
        TestBackend.ensureStarted()
        val (activity, pages) = openPlans()
        val pager = activity.requireViewById<ViewPager>(R.id.pagerPlans)
        assertEquals(3, pager.adapter!!.count)
        assertTrue(pages.all { it.requireViewById<TextView>(R.id.titleTextView).text.isNotBlank() })
        assertEquals(listOf("2.99 USD", "9.99 USD", "59.99 USD"),
            pages.map { it.requireViewById<TextView>(R.id.priceTextView).text.toString() })
        assertEquals(listOf(R.string.plans_1week_title, R.string.plans_1month_title, R.string.plans_year_title)
            .map { app.getString(it) }, pages.map { it.requireViewById<TextView>(R.id.subTitleTextView).text.toString() })
        // The popular (monthly) plan is shown first, and the dots follow the page.
        assertEquals(1, pager.currentItem)
        val dots = activity.requireViewById<IndicatorsView>(R.id.indicatorView)
        assertEquals(View.VISIBLE, dots.visibility)
        assertEquals(1, selectedDot(dots))
        // Jumping without smooth scroll applies the page change at once, so the dots can be
        // checked with no looper idling.
        pager.setCurrentItem(2, false)
        assertEquals(2, selectedDot(dots))
        pager.setCurrentItem(1, false)

        // No paid purchase was set, so the billing stub answers USER_CANCELED; the screen must
        // show the payment error, hide the loader, start nothing and stay open.
        buyShownPlan(activity, pages)
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.plans_payment_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.requireViewById<LoadingView>(R.id.loadingView).visibility)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun paidPurchaseIsVerifiedAndOpensOnboarding() {
        TestBackend.restart()
        // The e-mail is stored before the screen opens, because the backend's verification record
        // must contain it.
        koin<AppDataRepository>().setUserEmail("new.buyer@example.com")
        installPlayStoreReferrer()
        val (activity, pages) = openPlans()
        // The flag is one-shot: the stub takes it on the next launchBillingFlow only.
        BillingStandIn.setNextPurchasePaid()
        buyShownPlan(activity, pages)
        // The longer wait covers the referrer lookup and the backend verification that run before
        // the screen finishes.
        waitUntil(15_000) { activity.isFinishing }
        assertEquals(InstructionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val state = TestBackend.state()
        // The backend state is cut as text between the "verifications" and "refunds" keys, so this
        // depends on that key order; the whole state is passed as the failure message.
        val verifications = state.substringAfter("\"verifications\"").substringBefore("\"refunds\"")
        assertTrue(state, verifications.contains("new.buyer@example.com") && verifications.contains("protection.subscription")
                && verifications.contains("utm_source=test"))
    }

    /** The device's Play Store, as far as the install referrer library asks it for the referrer. */
    private fun installPlayStoreReferrer() {
        // This is the component that the install referrer library binds to in order to ask for the
        // referrer.
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packages = shadowOf(app.packageManager)
        // The Play Store package is registered with the shadow package manager so that the
        // library's package lookup finds it.
        packages.installPackage(PackageInfo().apply {
            packageName = component.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
        })
        val action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        packages.addServiceIfNotPresent(component)
        packages.addIntentFilterForService(component, IntentFilter(action))
        val intent = Intent(action).setComponent(component)
        // Binding this intent hands back the stub binder; its c override answers with a Bundle
        // holding utm_source=test, which paidPurchaseIsVerifiedAndOpensOnboarding expects in the
        // verification.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
            object : IGetInstallReferrerService.Stub() {
                override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=test") }
            })
    }

    @Test
    fun prorationModeAndBasePlanIds() {
        val viewModel = koin<PlansViewModel>()
        val preferences = koin<SubscriptionsPreferences>()
        // This stores the plan already owned, then asks which replacement mode PlansViewModel
        // picks when moving to a plan built with target.
        fun mode(owned: String, target: String): Int {
            preferences.setPlanId(owned)
            return viewModel.estimateProrationMode(
                PlanInfo(false, 1.0, "1", "1", PlanType.PerMonth, true, "USD", "", target, "", null)
            )
        }
        // With nothing owned, there is no proration; moving from spam-only monthly to the
        // both-plans yearly, or from weekly to monthly within both plans, charges the full price;
        // moving from plain monthly-30 to weekly-7 has no proration.
        assertEquals(ReplacementMode.WITHOUT_PRORATION, mode("", "ss-ps-monthly-30"))
        assertEquals(ReplacementMode.CHARGE_FULL_PRICE, mode("ss-monthly-30", "ss-ps-yearly-365"))
        assertEquals(ReplacementMode.CHARGE_FULL_PRICE, mode("ss-ps-weekly-7", "ss-ps-monthly-30"))
        assertEquals(ReplacementMode.WITHOUT_PRORATION, mode("monthly-30", "weekly-7"))

        fun loadedIds(): List<String> {
            var ids: List<String>? = null
            // loadPlans emits asynchronously, so the ids are captured in the subscriber and the
            // helper waits until they are set.
            viewModel.loadPlans().subscribe { plans -> ids = plans.map { it.basePlanId } }
            waitUntil { ids != null }
            return ids!!
        }
        // Loads the normal catalogue before the first check of ids.
        viewModel.billingClient.loadPlanView()
        // The popular monthly plan is moved to the middle.
        assertEquals(listOf("ss-ps-weekly-7", "ss-ps-monthly-30", "ss-ps-yearly-365"), loadedIds())
        // Switching to the retain product replaces the catalogue; the title changing to "Spam
        // Shield" marks the switch as done, after which a single monthly plan loads.
        viewModel.billingClient.querySkuOfRetain("retain.spam.shield.monthly")
        waitUntil { viewModel.billingClient.getTitle() == "Spam Shield" }
        assertEquals(listOf("ss-monthly-30"), loadedIds())
    }

    /** The dot the indicator draws as selected. */
    private fun selectedDot(dots: IndicatorsView): Int =
        IndicatorsView::class.java.getDeclaredField("selectedIndex").apply { isAccessible = true }.getInt(dots)
}
