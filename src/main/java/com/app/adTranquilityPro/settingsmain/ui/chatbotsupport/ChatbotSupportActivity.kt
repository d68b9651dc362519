/*
 * Runs a support chat screen in which typed messages and bot replies are shown through an adapter,
 * and the bot's buttons lead into billing, plan-change, review and refund flows. The adapter is
 * built with callbacks that send each of its buttons back into a handler on this activity. Message
 * posting is done by coroutine-launched package helpers that receive this activity. onCreate
 * parses the current store and Stripe plans from JSON strings held by the settings view model, and
 * getPlanData and the refund dialog read them later. Refunds go from a plan summary dialog,
 * sometimes through a retention offer that can buy a plan, to a list of reasons whose confirm
 * listener takes over; onRefundComplete then resets features and restarts at the plans screen.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import autodispose2.AutoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider

import com.afollestad.materialdialogs.utils.MDUtil
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.analytics.domain.EmailDataInteractor
import com.app.adTranquilityPro.app.extensions.showToast
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.app.ui.main.MainViewModel
import com.app.adTranquilityPro.app.ui.views.LoadingView
import com.app.adTranquilityPro.billing.domain.PurchaseStatus
import com.app.adTranquilityPro.chatbot.domain.BotTime
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage
import com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.adapter.SetChatBotMessagingAdapter
import com.app.adTranquilityPro.settingsmain.ui.settings.CommonSettingsViewModel
import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionPlanInfoInfoResponse
import com.app.adTranquilityPro.subscriptions.ui.plans.PlanInfo
import com.app.adTranquilityPro.subscriptions.ui.plans.PlansActivity
import com.app.adTranquilityPro.subscriptions.ui.plans.VerifyPurchaseData
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.botMsg as botMsgWork

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChatbotSupportActivity : AppCompatActivity() {

    /**
     * Assigned in recyclerView(), which onCreate runs first, so every handler that inserts
     * messages can rely on it afterwards.
     */
    internal lateinit var adapter: SetChatBotMessagingAdapter
    /**
     * Store plan parsed in plansData; it stays null when the view model's string is empty, and the
     * refund dialog then hides the store card.
     */
    var curAndPlan: SubscriptionPlanInfoInfoResponse? = null
    /**
     * Stripe plan parsed the same way; null hides the Stripe card in refundStartDialog.
     */
    var curStrPlan: SubscriptionPlanInfoInfoResponse? = null
    /**
     * Set to true by the Stripe refund button and to false by the store button, just before the
     * reason dialog opens, so the later refund steps can tell which plan was picked.
     */
    var isStripe : Boolean = false
    internal val viewModel: CommonSettingsViewModel by viewModel()
    private val mainViewModel: MainViewModel by viewModel()
    private val emailDataInteractor: EmailDataInteractor by inject()
    /**
     * sendMessage appends every non-empty user message here; the adapter receives its own separate
     * ChatMessage built from the same text and time.
     */
    var messagesList = mutableListOf<ChatMessage>()
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Title of the refund reason dialog. The refund buttons set it to "Refunding <plan name>", and
     * it stays empty if refundPlans runs before either button has set it.
     */
    var refundText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_chatbot)
        // The adapter must exist before the greeting is posted below, because posted messages go
        // into it.
        recyclerView()
        setupToolbar()
        clickEvents()

        val hello = getString(R.string.chatbot_message_hello_help)
        customBotMessage(hello)
        // Runs last, so curAndPlan and curStrPlan are filled before any adapter button can be
        // tapped.
        plansData()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * An empty string means there is no plan of that kind. A non-empty string is parsed by Gson
     * into the response type, and malformed JSON throws here during onCreate.
     */
    private fun plansData() {
        val gson = Gson()

        val androidDt = viewModel.androidDt
        if (androidDt != "") {
            curAndPlan =
                gson.fromJson(androidDt, SubscriptionPlanInfoInfoResponse::class.java)
        }
        val stripeDt = viewModel.stripeDt
        if (stripeDt != "") {
            curStrPlan =
                gson.fromJson(stripeDt, SubscriptionPlanInfoInfoResponse::class.java)
        }
    }

    /**
     * The typed text is turned into support data by the main view model and handed to the email
     * interactor. Both confirm and cancel reset the toolbar title, because adapter buttons can
     * change it through the title callback.
     */
    private fun showInternalReviewDialog() {
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.item_review_dialog, null)
        val dialogText = dialogView.findViewById<EditText>(R.id.reviewTextEditDialog)

        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.review_dialog_6_title)
            .setMessage(R.string.review_dialog_6_message)
            .setView(dialogView)
            .setPositiveButton(R.string.review_dialog_5_button) { _, _ ->
                val emailSupport = mainViewModel.getDataForSupport(dialogText.text.toString())
                emailDataInteractor.updateEmailSupport(emailSupport)
                setToolbarTitle(getString(R.string.inst_support))
            }
            .setOnCancelListener {
                setToolbarTitle(getString(R.string.inst_support))
            }
            .show()
    }

    private fun clickEvents() {
        findViewById<AppCompatButton>(R.id.btn_send).setOnClickListener {
            sendMessage() //sending a message on btn click
        }
        // Tapping the input field scrolls the chat to its last message so the latest reply stays
        // visible above the keyboard.
        findViewById<EditText>(R.id.et_message).setOnClickListener(ScrollToLastMessageClickListener(this))
    }

    /**
     * The lambdas are positional and must follow the order of the adapter's constructor
     * parameters. Swapping two of them would send a button to the wrong handler. The first lambda
     * calls getPlanData and discards the result.
     */
    private fun recyclerView() {
        adapter = SetChatBotMessagingAdapter(
            viewModel.userEmail,
            {
                getPlanData()
            },
            {
                aboutAdt()
            },
            { showInternalReviewDialog() },
            {
                billingBtn()
            },
            {
                updateBtn()
            },
            {
                refundStartDialog()
            },
            {
                updateBtnChange()
            },
            {
                updateBtnNew()
            },
            {
                callBtn()
            },
            {
                openCallDialer()
            },
            { title ->
                setToolbarTitle(title)
            }
        )
        findViewById<RecyclerView>(R.id.rv_messages).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_messages).layoutManager = LinearLayoutManager(applicationContext)
    }

    private fun setToolbarTitle(title: String) {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = title
    }

    /**
     * Launched on every start, including a return from another screen, so the list is scrolled to
     * its end each time the activity becomes visible.
     */
    override fun onStart() {
        super.onStart()
        GlobalScope.launch {
            this@ChatbotSupportActivity.scrollToLastMessageOnStart()
        }
    }

    /**
     * The dialog is shown before the radio buttons are added. That works because the group is held
     * by reference inside the dialog's view. Each button's id equals its index in refundList, so
     * listeners given the group and the list can map a checked id back to its reason text.
     */
    fun refundPlans() {
        val refundList = with(MDUtil) { getStringArray(R.array.chatbot_refund_list) }
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.chatbot_refund_select_dialog, null)
        val serverRadioGroup = dialogView.findViewById<RadioGroup>(R.id.server_rf_gr)
        val dialogText = dialogView.findViewById<TextInputEditText>(R.id.refundEditDialog)
        val textCont = dialogView.findViewById<TextInputLayout>(R.id.refundTextCont)
        // The free-text field starts hidden; RefundPlanRadioListener receives the container and
        // controls its visibility as the choice changes.
        textCont.visibility = View.GONE

        MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
            .setTitle(refundText)
            .setView(dialogView)
            .setPositiveButton(getString(R.string.confirm), RefundPlanClickListener(this, serverRadioGroup, refundList, dialogText))
            .setNegativeButton(getString(R.string.cancel), refundPlanCancelListener)
            .show()

        for ((index, value) in refundList.withIndex()) {
            val radioButton = AppCompatRadioButton(this)
            radioButton.supportButtonTintMode = null
            radioButton.supportButtonTintList = ColorStateList.valueOf(resources.getColor(R.color.blue_dark))
            radioButton.text = value
            radioButton.id = index
            // The first reason is checked by default, so confirming without a tap still has a
            // selected id of 0.
            if (index == 0) {
                radioButton.isChecked = true
            }
            serverRadioGroup.addView(radioButton)
        }
        serverRadioGroup.setOnCheckedChangeListener(RefundPlanRadioListener(dialogText, refundList, textCont))
    }

    /**
     * Disables all features, hides the progress view and sets the plan redirect to -1 before
     * opening the plans screen. finishAffinity then clears this task, so Back cannot return to the
     * old screens.
     */
    internal fun onRefundComplete() {
        mainViewModel.disableAllFeatures()
        val pb = findViewById<LoadingView>(R.id.progressBar)
        pb.visibility = View.GONE
        mainViewModel.setPlanRedirect(-1)
        startActivity(Intent(this, PlansActivity::class.java))
        finishAffinity()
    }

    /**
     * queryRetain is started before the dialog opens. Declining leads on to the reason list. The
     * offer button cancels the dialog itself, which does not fire the negative listener, so the
     * reason list is skipped on that path.
     */
    private fun refundOfferDialog() {
        viewModel.queryRetain()
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.item_chatbot_offer_dialog, null)
        val button = dialogView.findViewById<MaterialButton>(R.id.offerButton)

        val myDlg = MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.refund_dialog_offer_title)
            .setView(dialogView)
            .setNegativeButton(getString(R.string.review_dialog_2_cancel))
            { _, _ ->
                refundPlans()
            }
            .show()

        button.setOnClickListener {
            myDlg.cancel()
            goToPlan()
        }
    }

    /**
     * Loads plans off the main thread and buys the first element of the returned list. The
     * subscription is tied to this activity's lifecycle and is disposed at the event that matches
     * the one current at subscribe time.
     */
    private fun goToPlan() {
        viewModel.loadPlans()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({ onBuyClicked(it[0]) }, goToPlanErrorLogger)
    }

    /**
     * Of the results, only an Other carrying a Failed status shows a toast; any other Other status
     * is ignored. A Success opens MainActivity with "fromRefund" set to true.
     */
    private fun onBuyClicked(planInfo: PlanInfo) {
        viewModel.buyPlan(planInfo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // Kept through the store's purchase screen, ended with this activity.
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe({
                if (it is VerifyPurchaseData.Other) {
                    if (it.status is PurchaseStatus.Failed)
                        showToast(R.string.plans_payment_error)
                }
                else if (it is VerifyPurchaseData.Success) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("fromRefund", true)
                    startActivity(intent)
                }
            }, buyErrorConsumer)
    }

    /**
     * Splits the id on dots and matches whole segments only. "a.spam.privacy" gives both lines
     * joined by a newline, "a.spam" gives only the spam line, and an id with neither segment gives
     * an empty string.
     */
    private fun getDescription(planId: String): String {
        val planCodes = planId.split(".")
        val ss = "- " + getString(R.string.chatbot_ss_plan_dscr)
        val ps = "- " + getString(R.string.chatbot_ps_plan_dscr)
        val hasSS = planCodes.contains("spam")
        val hasPS = planCodes.contains("privacy")

        return (if (hasSS) ss else "") + (if (hasPS && hasSS) "\n" else "") + if (hasPS) ps else ""
    }

    /**
     * Builds a new formatter on each call: a two-digit day, the short standalone month name in the
     * device locale, and a four-digit year.
     */
    private fun getDueDates(dt: Date): String {
        val simpleDate = SimpleDateFormat("dd LLL yyyy", Locale.getDefault())
        return simpleDate.format(dt)
    }

    /**
     * The Daily, Monthly and Yearly checks run in that order, ignore case, and only the first
     * match is replaced. For example, "Spam monthly" becomes "Spam " followed by the localised
     * monthly string. A null or blank name gives "", and a name with none of these words is
     * returned unchanged.
     */
    private fun getPlanName(name: String?): String {
        return when {
            name.isNullOrBlank() -> ""
            name.contains("Daily", true) -> name.replace("Daily", getBillingFrequency("Daily"), ignoreCase = true)
            name.contains("Monthly", true) -> name.replace("Monthly", getBillingFrequency("Monthly"), ignoreCase = true)
            name.contains("Yearly", true) -> name.replace("Yearly", getBillingFrequency("Yearly"), ignoreCase = true)
            else -> name
        }
    }

    /**
     * Matching is exact and case-sensitive; any other text, such as "monthly" in lower case, is
     * returned unchanged.
     */
    private fun getBillingFrequency(text: String): String {
        return when (text) {
            "Daily" -> getString(R.string.chatbot_billing_daily)
            "Weekly" -> getString(R.string.chatbot_billing_weekly)
            "Monthly" -> getString(R.string.chatbot_billing_monthly)
            "Yearly" -> getString(R.string.chatbot_billing_yearly)
            else -> text
        }
    }

    /**
     * Expects "per " plus a lower-case period; any other text is returned as given.
     */
    private fun getBillingPrice(text: String): String {
        return when (text) {
            "per day" -> getString(R.string.chatbot_billing_per_day)
            "per week" -> getString(R.string.chatbot_billing_per_week)
            "per month" -> getString(R.string.chatbot_billing_per_month)
            "per year" -> getString(R.string.chatbot_billing_per_year)
            else -> text
        }
    }

    /**
     * Unlike getDescription, this checks for case-sensitive substrings rather than dot segments,
     * so "SS_PS" yields both description lines.
     */
    private fun getStrDescription(planCodes: String): String {
        val ss = "- " + getString(R.string.chatbot_ss_plan_dscr)
        val ps = "- " + getString(R.string.chatbot_ps_plan_dscr)
        val hasSS = planCodes.contains("SS")
        val hasPS = planCodes.contains("PS")

        return (if (hasSS) ss else "") + (if (hasPS && hasSS) "\n" else "") + if (hasPS) ps else ""
    }

    @SuppressLint("SetTextI18n")
    fun refundStartDialog() {
        val previousTitle = getString(R.string.inst_support)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.item_chatbot_billing_dialog, null)
        val andButton = dialogView.findViewById<MaterialButton>(R.id.andRefundBtn)
        val stripeButton = dialogView.findViewById<MaterialButton>(R.id.stripeRefundBtn)

        val myDlg = MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.refund_dialog_1_title)
            .setView(dialogView)
            .setNegativeButton(getString(R.string.cancel))
            { _, _ ->
                setToolbarTitle(previousTitle)
            }
            .setOnCancelListener {
                setToolbarTitle(previousTitle)
            }
            .show()

        val subsScreen = getPlanData()
        val strPlan = subsScreen.stripe
        val andPlan = subsScreen.android

        // stripe plan
        if (strPlan == null) {
            dialogView.findViewById<MaterialCardView>(R.id.stripePlan).visibility = View.GONE
        } else {
            // Adds "ly" to the interval and capitalises it, so "month" becomes "Monthly", which
            // getBillingFrequency then localises.
            val strInterval = (strPlan.product.planInterval + "ly").capitalize()
            val unitPriceAmount = strPlan.product.unitPriceAmount
            val bdPriceAmount = unitPriceAmount?.let { BigDecimal(it.toString()) }
            val priceCurrency = strPlan.product.unitPriceCurrency
            // getInstance throws for an unknown ISO code. The symbol it returns, for example "$"
            // for "USD", is then passed to convertPriceToDM. Lookup of that symbol fails there, so
            // the symbol is kept, giving "$ 1.99".
            val currency = Currency.getInstance(priceCurrency)
            val currencySymbol = currency.symbol
            val priceAmount = convertPriceToDM(bdPriceAmount, currencySymbol)
            val priceWCS = when (currencySymbol) {
                "$" -> "$currencySymbol$bdPriceAmount"
                else -> "$bdPriceAmount$currencySymbol"
            }

            dialogView.findViewById<TextView>(R.id.refDialStripeEmail).text = viewModel.userEmail
            dialogView.findViewById<TextView>(R.id.refDialStripePlan).text =
                getPlanName(strPlan.product.customerFacingName)

            dialogView.findViewById<TextView>(R.id.refDialStripeStatus).text =
                getResSubsStatus(strPlan.status!!, this)
            // Without stored card digits, the card row and its divider are hidden; otherwise only
            // the last four digits are shown.
            if (strPlan.last4 == null) {
                dialogView.findViewById<LinearLayout>(R.id.refDialStripeCardCont).visibility =
                    View.GONE
                dialogView.findViewById<View>(R.id.refDialStripeCardContLine).visibility =
                    View.GONE
            } else {
                dialogView.findViewById<TextView>(R.id.refDialStripeCard).text =
                    "xxxx xxxx xxxx ${strPlan.last4}"
            }
            dialogView.findViewById<TextView>(R.id.refDialStripeInter).text =
                getBillingFrequency(strInterval)
            dialogView.findViewById<TextView>(R.id.refDialStripeDesc).text =
                getStrDescription(strPlan.product.planCodes!!)
            dialogView.findViewById<TextView>(R.id.refDialStripePrice).text =
                priceAmount + " " + getBillingPrice("per " + strPlan.product.planInterval)
            dialogView.findViewById<TextView>(R.id.refDialStripeBill).text = getDueDates(strPlan.dueDate!!)
        }

        // google play plan
        if (andPlan == null) {
            dialogView.findViewById<MaterialCardView>(R.id.androidPlan).visibility = View.GONE
        } else {
            val priceAmount = andPlan.price
            val bdPriceAmount = priceAmount?.let { BigDecimal(it.toString()) }
            val priceCurrency = andPlan.priceCurrency
            val currency = Currency.getInstance(priceCurrency)
            val currencySymbol = currency.symbol
            val priceAmount2 = convertPriceToDM(bdPriceAmount, currencySymbol)
            val priceWCS = when (currencySymbol) {
                "$" -> "$currencySymbol$bdPriceAmount"
                else -> "$bdPriceAmount$currencySymbol"
            }

            // Only the first base plan is used. For the exact id "retain.spam.shield.monthly" the
            // period is its last dot segment, "monthly". Otherwise the id is split on "-" and the
            // next-to-last part is taken, so "a-monthly-b" gives "monthly". That branch needs at
            // least two parts.
            val planCodes = andPlan.subscriptionBasePlan!!
            val billingPeriod = when (planCodes[0] == "retain.spam.shield.monthly") {
                true -> planCodes.first().split(".").last()
                false -> planCodes.first().split("-").dropLast(1).last()
            }

            dialogView.findViewById<TextView>(R.id.refDialEmail).text = viewModel.userEmail
            dialogView.findViewById<TextView>(R.id.refDialPlan).text = getPlanName(andPlan.product.name)
            dialogView.findViewById<TextView>(R.id.refDialStatus).text = getResSubsStatus(andPlan.status!!, this)
            // Store plans have no card details, so the card row and its divider are always hidden
            // for this card.
            dialogView.findViewById<LinearLayout>(R.id.refDialCardCont).visibility = View.GONE
            dialogView.findViewById<View>(R.id.refDialCardContLine).visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.refDialDesc).text = getDescription(andPlan.planId!!)
            // Lowercases and strips "ly" ("daily" gives "day"), so "monthly" shows as "<price> per
            // month" and "yearly" as "per year", in the localised billing strings.
            dialogView.findViewById<TextView>(R.id.refDialPrice).text = "$priceAmount2 " + getBillingPrice(
                "per " + billingPeriod.toLowerCase().let { if (it == "daily") "day" else it.replace("ly", "") })
            dialogView.findViewById<TextView>(R.id.refDialInter).text = billingPeriod.capitalize()
            // A missing due date is shown as "-" instead of a formatted date.
            dialogView.findViewById<TextView>(R.id.refDialBill).text = if (andPlan.dueDate != null) getDueDates(andPlan.dueDate!!) else "-"
        }

        // button android
        andButton.setOnClickListener {
            if (andPlan != null)
                refundText = "Refunding ${getPlanName(andPlan.product.name)}"

            myDlg.cancel()
            isStripe = false
            andPlan?.planId?.let { Log.i("resultz", it) }
            if (andPlan != null) {
                if (andPlan.planId == "retain.spam.shield.monthly") {
                    refundPlans()
                } else {
                    refundOfferDialog()
                }
            }
        }

        // button stripe
        stripeButton.setOnClickListener {
            if (strPlan != null)
                refundText = "Refunding ${getPlanName(strPlan.product.customerFacingName)}"
            myDlg.cancel()
            isStripe = true
            refundPlans()
        }
    }

    /**
     * Only an empty field is ignored, so whitespace-only text is still sent. The message is
     * recorded, the field is cleared, the list is scrolled to its new last index, and then the bot
     * reply is requested.
     */
    private fun sendMessage() {
        val messageEditText = findViewById<EditText>(R.id.et_message)
        val message = messageEditText.text.toString()
        val timeStamp = BotTime.timeStamp()

        if (message.isNotEmpty()) {
            messagesList.add(ChatMessage(message, "SEND_ID", timeStamp))
            findViewById<EditText>(R.id.et_message).setText("")

            adapter.insertMessage(ChatMessage(message, "SEND_ID", timeStamp))
            findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(adapter.itemCount - 1)

            botResponse(message)
        }
    }

    // $ 1.99 for example price
    fun convertPriceToDM(price: BigDecimal?, currencyCode: String?): String {
        var currencySymbol = currencyCode
        try {
            val currency = Currency.getInstance(currencyCode)
            currencySymbol = currency.symbol
        } catch (ignored: Exception) {
            // keep the given value when it is not a valid currency code
        }

        val formatter = NumberFormat.getNumberInstance() as DecimalFormat
        formatter.applyPattern("0.##")
        return "$currencySymbol ${formatter.format(price)}"
    }

    fun aboutAdt() {
        val botMsg = getString(R.string.chatbot_message_what_to_know)
        botMsg(botMsg)
    }

    fun billingBtn() {
        val botMsg = getString(R.string.chatbot_message_loading_billing)
        botMsg(botMsg)
    }

    /**
     * Combines the two plans parsed in plansData with the spam and privacy plan info read from the
     * subscription interactor. It is used by the refund dialog and by an adapter callback.
     */
    fun getPlanData(): ContainerResponses {
        val stripePlan = curStrPlan
        val androidPlan = curAndPlan
        val spamPlan = viewModel.subscriptionInteractor.getSpamPlanInfo()
        val privacyPlan = viewModel.subscriptionInteractor.getPrivacyPlanInfo()
        return ContainerResponses(androidPlan, stripePlan, spamPlan, privacyPlan)
    }

    fun updateBtn() {
        val botMsg = getString(R.string.chatbot_message_to_do)
        botMsg(botMsg)
    }

    /**
     * When isFromCF is true, only the not-found message is posted. Otherwise the update message is
     * posted, followed by a separately launched delayed follow-up.
     */
    fun updateBtnChange() {
        if (viewModel.isFromCF()) {
            val botMsg = getString(R.string.chatbot_message_plans_not_found)
            botMsg(botMsg)
        } else {
            val botMsg = getString(R.string.chatbot_message_plans_update)
            botMsg(botMsg)

            GlobalScope.launch {
                this@ChatbotSupportActivity.updateBtnChangeDelayed()
            }
        }
    }

    /**
     * The same message is posted in both branches. Only when the user does not hold both the spam
     * and privacy plans is the delayed follow-up launched as well.
     */
    fun updateBtnNew() {
        if (viewModel.hasSpamPlan() && viewModel.hasPrivacyPlan()) {
            val botMsg = getString(R.string.chatbot_message_plans_active)
            botMsg(botMsg)
        } else {
            val botMsg = getString(R.string.chatbot_message_plans_active)
            botMsg(botMsg)

            GlobalScope.launch {
                this@ChatbotSupportActivity.updateBtnNewDelayed()
            }
        }
    }

    /**
     * Both plans active sets redirect 3. Exactly one active sets 2 if Stripe plans exist, or 0 if
     * none do. When neither is active, the stored redirect is left unchanged.
     */
    internal fun setUpPlanRedirect() {
        if (viewModel.subscriptionsPreferences.spamPlanInfo.isActive() &&
            viewModel.subscriptionsPreferences.privacyPlanInfo.isActive()) {
            viewModel.subscriptionsPreferences.setPlanRedirect(3)
        } else if (viewModel.subscriptionsPreferences.spamPlanInfo.isActive() &&
            !viewModel.subscriptionsPreferences.privacyPlanInfo.isActive()) {
            viewModel.subscriptionsPreferences.setPlanRedirect(if (!mainViewModel.getStripePlansAreEmpty()) 2 else 0)
        } else if (!viewModel.subscriptionsPreferences.spamPlanInfo.isActive() &&
            viewModel.subscriptionsPreferences.privacyPlanInfo.isActive()) {
            viewModel.subscriptionsPreferences.setPlanRedirect(if (!mainViewModel.getStripePlansAreEmpty()) 2 else 0)
        }
    }

    private fun callBtn() {
        val botMsg = getString(R.string.chatbot_message_call)
        botMsg(botMsg)
    }

    private fun openCallDialer() {
        // ACTION_DIAL only fills in the number in the dialer and leaves placing the call to the
        // user, so no call permission is needed.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:15555550100")
        startActivity(intent)
    }

    //Botmessage values to views
    private fun botMsg(response: String) {
        GlobalScope.launch {
            // The alias is needed because a member always wins over an extension of the same name;
            // without it, this call would reach this one-argument member again instead of the
            // package helper.
            this@ChatbotSupportActivity.botMsgWork(response)
        }
    }

    fun redirectToUpdatePlan() {
        startActivity(Intent(this, PlansActivity::class.java))
    }

    //User message values to views
    private fun usrMsg(userMsg: String) {
        // The time is taken before the launch, so the message carries the moment of the call and
        // not the moment the coroutine runs.
        val timeStamp = BotTime.timeStamp()
        GlobalScope.launch {
            this@ChatbotSupportActivity.showUserMessage(userMsg, timeStamp)
        }
    }

    private fun botResponse(message: String) {
        val timeStamp = BotTime.timeStamp()
        GlobalScope.launch {
            // The explicit receiver and the two arguments resolve this call to the package
            // extension rather than to this one-argument member of the same name.
            this@ChatbotSupportActivity.botResponse(message, timeStamp)
        }
    }

    private fun customBotMessage(message: String) {
        GlobalScope.launch {
            this@ChatbotSupportActivity.customBotMessageReply(message)
        }
    }

    companion object {
        /**
         * Maps the subscription status strings listed here to localised text. Any other status is
         * shown as the raw value.
         */
        fun getResSubsStatus(string: String, context: Context): String {
            return when (string) {
                "active" -> context.getString(R.string.chatbot_subs_status_active)
                "incomplete" -> context.getString(R.string.chatbot_subs_status_incomplete)
                "canceled" -> context.getString(R.string.chatbot_subs_status_canceled)
                "past_due" -> context.getString(R.string.chatbot_subs_status_past_due)
                "trialing" -> context.getString(R.string.chatbot_subs_status_trialing)
                "incomplete_expired" -> context.getString(R.string.chatbot_subs_status_incomplete_expired)
                else -> string
            }
        }
    }
}
