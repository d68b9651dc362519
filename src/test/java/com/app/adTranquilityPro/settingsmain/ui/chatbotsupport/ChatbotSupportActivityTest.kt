/*
 * Drives the support chat screen under Robolectric against the test backend and checks what it
 * shows and sends. Tests that need plan data first confirm the user and load both the Play and
 * Stripe plans. They then open the chat and wait for the greeting. Menu taps and typed messages
 * add bot rows to the adapter, and the results land in the backend's JSON state as support
 * tickets, cancellations and refunds. Dialogs are read from Robolectric's latest-dialog record,
 * and main-thread work is run after each dialog button. Two tests call the bot-reply and
 * formatting functions directly, without the chat flow.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.TestBackend
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.domain.SetBotResponse
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.subscriptions.ui.plans.PlansActivity
import com.app.adTranquilityPro.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class ChatbotSupportActivityTest {

    private val email = "alex.both@example.com"
    /**
     * A getter so each use returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Resolves a type from the Koin context of the current test's application.
     */
    private inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    private fun text(id: Int) = app.getString(id)

    /** Confirms the user with the backend and stores its Play and Stripe plans, as the app does. */
    private fun confirmUserWithBothPlans() {
        TestBackend.restart()
        val interactor = koin<SubscriptionInteractor>()
        var confirmed = false
        interactor.hasActiveSubscription(email).subscribe({ confirmed = true }, { throw it })
        waitUntil { confirmed }
        // The plan loads start only after the user is confirmed. The wait needs both lists filled,
        // since the billing and refund tests read each store's plan.
        interactor.checkActivePlans()
        interactor.checkActiveStripePlans()
        waitUntil { interactor.androidSub.isNotEmpty() && interactor.stripeSub.isNotEmpty() }
    }

    /** Opens the chat and waits for the greeting with its menu. */
    private fun openChat(): ChatbotSupportActivity {
        val activity = Robolectric.buildActivity(ChatbotSupportActivity::class.java).setup().get()
        // lastOrNull keeps the wait from throwing while the message list is still empty.
        waitUntil { activity.adapter.messagesList.lastOrNull()?.message == text(R.string.chatbot_message_hello_help) }
        return activity
    }

    private fun lastRow(activity: ChatbotSupportActivity): View {
        val rv = activity.findViewById<RecyclerView>(R.id.rv_messages)!!
        // The last row's holder exists only after RecyclerView has laid it out, so it is polled
        // before being read.
        waitUntil { rv.findViewHolderForAdapterPosition(activity.adapter.itemCount - 1) != null }
        return rv.findViewHolderForAdapterPosition(activity.adapter.itemCount - 1)!!.itemView
    }

    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun clickButton(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Running the main looper lets the click's posted work finish, so any dialog it opens is
        // already showing.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** From the greeting menu's "Refund": picks the store's plan in the billing dialog. */
    private fun startRefund(activity: ChatbotSupportActivity, storeButton: Int): Dialog {
        // The refund entry opens a dialog asking which store. storeButton picks the Play or Stripe
        // button, and the dialog returned is the one that choice opened.
        lastRow(activity).findViewById<TextView>(R.id.chat_refund)!!.performClick()
        latestDialog().findViewById<View>(storeButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return latestDialog()
    }

    /**
     * Parses the backend state afresh on each call, so every read sees the latest tickets,
     * cancellations and refunds.
     */
    private fun state() = JSONObject(TestBackend.state())

    @Test
    fun chatRepliesShowsBillingOfBothStoredPlansAndSendsTicket() {
        confirmUserWithBothPlans()
        val activity = openChat()
        assertEquals(View.VISIBLE, lastRow(activity).findViewById<View>(R.id.bot_msg_menu)!!.visibility)

        activity.findViewById<EditText>(R.id.et_message)!!.setText("I want a refund")
        activity.findViewById<View>(R.id.btn_send)!!.performClick()
        waitUntil { activity.adapter.messagesList.last().message == text(R.string.chatbot_message_click_refund) }
        // Index 1 is the user's message, right after the greeting at 0.
        assertEquals("I want a refund", activity.adapter.messagesList[1].message)

        // The greeting row at position 0 keeps its menu, so the later menu taps use it rather than
        // the last row.
        val menuRow = activity.findViewById<RecyclerView>(R.id.rv_messages)!!.findViewHolderForAdapterPosition(0)!!.itemView
        menuRow.findViewById<TextView>(R.id.chat_bill)!!.performClick()
        waitUntil { activity.adapter.messagesList.last().message == text(R.string.chatbot_message_loading_billing) }
        val row = lastRow(activity)
        fun shown(id: Int) = row.findViewById<TextView>(id)!!.text.toString()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tv_bot_billing)!!.visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tv_bot_billing_2)!!.visibility)
        // Stripe plan
        assertEquals(email, shown(R.id.custStripeEmail))
        assertEquals("Privacy Shield", shown(R.id.custStripePlan))
        assertEquals("Active", shown(R.id.custStripeStatus))
        assertEquals("$5.99 per month", shown(R.id.custStripePrice))
        assertEquals("Monthly", shown(R.id.custStripeInter))
        assertEquals("xxxx xxxx xxxx 4242", shown(R.id.custStripeCard))
        // Either of two days is accepted for the Stripe billing date, while the month and year
        // must match exactly.
        assertTrue(shown(R.id.custStripeBill), shown(R.id.custStripeBill).matches(Regex("1[01] Jan 2030")))
        // Play plan
        assertEquals("Spam Shield", shown(R.id.custPlan))
        assertEquals("Active", shown(R.id.custStatus))
        assertEquals("$4.99 per month", shown(R.id.custPrice))
        assertEquals("Monthly", shown(R.id.custInter))
        assertTrue(shown(R.id.custBill), shown(R.id.custBill).matches(Regex("0[23] Jan 2030")))
        // The Play plan has no card, so its card row is hidden.
        assertEquals(View.GONE, row.findViewById<View>(R.id.custCardCont)!!.visibility)

        // "Report an issue" from the menu sends the typed text as a support ticket.
        menuRow.findViewById<TextView>(R.id.chat_iss)!!.performClick()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.reviewTextEditDialog)!!.setText("Blocker misses a message")
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE)
        // The ticket is polled for. Its email is the confirmed user's, not anything typed in the
        // dialog.
        waitUntil { state().getJSONArray("supportTickets").length() == 1 }
        val ticket = state().getJSONArray("supportTickets").getJSONObject(0)
        assertEquals(email, ticket.getString("email"))
        assertEquals("Blocker misses a message", ticket.getString("content"))
        // The toolbar still shows the support title after the dialog closes.
        assertEquals(text(R.string.inst_support), activity.findViewById<Toolbar>(R.id.toolbar)!!.title)
    }

    @Test
    fun newRowsAreAnnouncedInPlaceAndRecycledRowsShowOnlyTheirOwnReply() {
        TestBackend.ensureStarted()
        val activity = openChat()
        val inserted = mutableListOf<Int>()
        // Records the start of each insertion, so the check below shows each new row was announced
        // at its own index rather than by a full refresh.
        activity.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart }
        })
        lastRow(activity).findViewById<TextView>(R.id.chat_call)!!.performClick()
        waitUntil { activity.adapter.messagesList.last().message == text(R.string.chatbot_message_call) }
        activity.findViewById<EditText>(R.id.et_message)!!.setText("I have an issue")
        activity.findViewById<View>(R.id.btn_send)!!.performClick()
        waitUntil { activity.adapter.messagesList.last().message == text(R.string.chatbot_message_click_report) }
        // Positions 1 to 3 are the call reply, the typed message and the report reply, one insert
        // each after the greeting at 0.
        assertEquals(listOf(1, 2, 3), inserted)

        val rv = activity.findViewById<RecyclerView>(R.id.rv_messages)!!
        // Waits until the last row is laid out, so every holder up to position 3 exists.
        lastRow(activity)
        // The call reply's row holds the phone link; bound to the greeting, it shows the menu.
        val call = rv.findViewHolderForAdapterPosition(1)!!
        // Rebinding a holder to position 0 acts like recycling it, so the menu must be shown again
        // by binding, not left as the earlier row set it.
        rv.adapter!!.bindViewHolder(call, 0)
        assertEquals(View.VISIBLE, call.itemView.findViewById<View>(R.id.bot_msg_menu)!!.visibility)
        // The report link's row, bound to a plain reply, no longer opens the report.
        val report = rv.findViewHolderForAdapterPosition(3)!!
        rv.adapter!!.bindViewHolder(report, 0)
        // A click on the rebound text opens no dialog, so the report listener from the earlier
        // binding no longer applies.
        report.itemView.findViewById<TextView>(R.id.tv_bot_message)!!.performClick()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun stripeRefundWithChosenReasonCancelsTheSubscription() {
        confirmUserWithBothPlans()
        val activity = openChat()
        val reasons = app.resources.getStringArray(R.array.chatbot_refund_list)
        val dialog = startRefund(activity, R.id.stripeRefundBtn)
        // check(1) selects by view id 1 and the reason expected below is reasons[1], so the radio
        // ids follow the reason list's indices. Any reason but the last keeps the free-text box
        // hidden.
        dialog.findViewById<RadioGroup>(R.id.server_rf_gr)!!.check(1)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.refundTextCont)!!.visibility)
        clickButton(dialog as AlertDialog, DialogInterface.BUTTON_POSITIVE)

        waitUntil { state().getJSONArray("cancellations").length() == 1 }
        val cancellation = state().getJSONArray("cancellations").getJSONObject(0)
        // The Stripe path cancels by subscription id with the chosen reason, marks the backend
        // plan canceled and records no refund.
        assertEquals("sub_alex_ps_1", cancellation.getString("subId"))
        assertEquals(reasons[1], cancellation.getString("reason"))
        val stripe = state().getJSONArray("users").getJSONObject(0).getJSONArray("stripe").getJSONObject(0)
        assertEquals("canceled", stripe.getString("status"))
        assertEquals(0, state().getJSONArray("refunds").length())
    }

    @Test
    fun androidRefundWithTypedReasonTurnsFeaturesOffAndOpensPlans() {
        confirmUserWithBothPlans()
        val repository = koin<AppDataRepository>()
        // Both features are turned on first so the refund visibly turns them off.
        repository.setShouldBlockNotifications(true)
        repository.setBlockStatusButtonEnabled(true)
        val activity = openChat()

        // Not the retain plan: the retention offer comes first; declining it opens the reasons.
        val offer = startRefund(activity, R.id.andRefundBtn) as AlertDialog
        // The offer dialog is recognised by its offer button; the negative button declines it.
        assertTrue(offer.findViewById<View>(R.id.offerButton) != null)
        clickButton(offer, DialogInterface.BUTTON_NEGATIVE)
        val dialog = latestDialog()
        val reasons = app.resources.getStringArray(R.array.chatbot_refund_list)
        // The last reason is the free-text one: choosing it shows the text box, and the typed text
        // is sent as the refund reason.
        dialog.findViewById<RadioGroup>(R.id.server_rf_gr)!!.check(reasons.size - 1)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.refundTextCont)!!.visibility)
        dialog.findViewById<EditText>(R.id.refundEditDialog)!!.setText("Charged twice")
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE)

        // The screen finishes after the Play refund. The plans screen start is then read from the
        // application's record of started activities.
        waitUntil { activity.isFinishing }
        val refund = state().getJSONArray("refunds").getJSONObject(0)
        assertEquals("Charged twice", refund.getString("reason"))
        assertEquals(email, refund.getString("email"))
        assertEquals("GPA.3301-4411-0001", refund.getString("refundedSubId"))
        assertFalse(repository.getShouldBlockNotifications())
        assertFalse(repository.isBlockStatusButtonEnabled())
        assertEquals(
            PlansActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className
        )
    }

    @Test
    fun botRepliesByFirstMatchingTriggerGroup() {
        // Calls the reply function directly, with no screen involved.
        fun reply(message: String) = SetBotResponse.basicResponses(message, app)
        // Issue words beat refund words, refund beats plan, plan beats billing, topics beat greetings.
        assertEquals(text(R.string.chatbot_message_click_report), reply("Refund issue"))
        assertEquals(text(R.string.chatbot_message_click_refund), reply("CANCEL my plan"))
        assertEquals(text(R.string.chatbot_message_to_do), reply("plan price"))
        assertEquals(text(R.string.chatbot_message_loading_billing), reply("hello, my bill"))
        assertEquals(text(R.string.chatbot_message_hello_there), reply("hey, thanks"))
        assertEquals(text(R.string.chatbot_message_no_problem), reply("thanks"))
        // A message with "time" and "?" gets the current date and time as two-digit fields, a
        // four-digit year and hour:minute; only the shape is checked.
        assertTrue(reply("what time is it?").matches(Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d")))
        // "time" without "?" and unknown text fall back to the reply the menu shows on.
        assertEquals(text(R.string.chatbot_message_what_was_that), reply("time"))
        // Empty input falls back to the same reply.
        assertEquals(text(R.string.chatbot_message_what_was_that), reply(""))
    }

    @Test
    fun pricesAndStatusesAreShownReadably() {
        // The activity is only built, not set up, since the price formatting needs no views.
        val activity = Robolectric.buildActivity(ChatbotSupportActivity::class.java).get()
        // Trailing zeros are stripped and "USD" becomes "$", while a symbol passed in is kept; the
        // amount always follows a space.
        assertEquals("$ 1.99", activity.convertPriceToDM(BigDecimal("1.990"), "USD"))
        assertEquals("€ 2.5", activity.convertPriceToDM(BigDecimal("2.50"), "€"))
        assertEquals("$ 3", activity.convertPriceToDM(BigDecimal("3"), "$"))

        fun status(value: String) = ChatbotSupportActivity.getResSubsStatus(value, app)
        assertEquals("Active", status("active"))
        assertEquals("Past due", status("past_due"))
        assertEquals("Trial", status("trialing"))
        assertEquals("Expired", status("incomplete_expired"))
        // A status with no mapping is returned unchanged.
        assertEquals("paused", status("paused"))
    }
}
