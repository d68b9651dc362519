/*
 * Shows the support chatbot conversation in a RecyclerView, one row per ChatMessage, using a
 * single layout that holds both the user bubble and every bot widget. The message id tells the
 * rows apart. Sent messages show only the user bubble. Bot messages pick a menu, a link list, a
 * billing card or a call prompt by matching their text against localised string resources. Taps on
 * those widgets go to the constructor's callbacks, and the main-menu taps also pass the tapped
 * label to setToolbarTitle. The billing card reads subscription data through curPlans at bind
 * time, and the private helpers format it. New messages enter only through insertMessage.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage
import com.app.adTranquilityPro.chatbot.ui.removeLinksUnderline
import com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.ChatbotSupportActivity
import com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.ContainerResponses
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/**
 * The constructor takes only callbacks and the user's email, so the adapter starts no navigation
 * or dialing itself. Each tappable widget calls one of these lambdas, and curPlans is called each
 * time a billing row binds, so the card shows whatever data it returns at that moment.
 */
class SetChatBotMessagingAdapter(
    val email: String,
    val curPlans:()->ContainerResponses,
    val onAboutAdt: () -> Unit,
    val reportIssue: () -> Unit,
    val billingBtn: () -> Unit,
    val updateBtn: () -> Unit,
    val refundBtn: () -> Unit,

    val updateBtnChange: () -> Unit,
    val updateBtnNew: () -> Unit,
    val callBtn: () -> Unit,


    val openCallDialer: () -> Unit,

    val setToolbarTitle: (String) -> Unit,
    ) : RecyclerView.Adapter<SetChatBotMessagingAdapter.MessageViewHolder>() {

    /**
     * Reset to false each time a sent message binds. No other code in this adapter reads or
     * changes it.
     */
    var sentLinks: Boolean = false

    /**
     * Backing list for the rows. getItemCount reads its size and onBindViewHolder indexes it by
     * position. Because it is a public var, replacing or editing it directly sends no notify calls
     * to the RecyclerView.
     */
    var messagesList = mutableListOf<ChatMessage>()

    /**
     * Caches no view references. Every bind looks up its views again with findViewById on
     * itemView.
     */
    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Every row inflates the same layout and viewType is ignored. Whether a row looks like a user
     * or a bot message depends only on the visibility settings applied in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_settings_chatbot_message, parent, false)

        return MessageViewHolder(itemView)
    }

    override fun getItemCount() = messagesList.size

    @SuppressLint("SimpleDateFormat")
    private fun getDueDates(dt: Date): String {
        // A new formatter is built on each call and uses the default locale. The pattern gives a
        // two-digit day, the standalone short month name and a four-digit year.
        return SimpleDateFormat("dd LLL yyyy", Locale.getDefault()).format(dt)
    }
    /**
     * Swaps an English frequency word inside a plan name for its localised form. Both the match
     * and the replacement ignore case. Only the first matching word is replaced, checked in the
     * order Daily, Monthly, Yearly. For example, "Shield monthly" becomes "Shield " followed by
     * the chatbot_billing_monthly string. "Weekly" is not checked here, so it passes through
     * unchanged. A null or blank name gives an empty string.
     */
    private fun getPlanName(context: Context, name: String?): String {
        return if (name.isNullOrBlank()) "" else when {
            name.contains("Daily", true) -> name.replace(
                "Daily",
                getBillingFrequency(context,"Daily"), true
            )

            name.contains("Monthly", true) -> name.replace(
                "Monthly",
                getBillingFrequency(context,"Monthly"), true
            )

            name.contains("Yearly", true) -> name.replace(
                "Yearly",
                getBillingFrequency(context,"Yearly"), true
            )

            else -> name
        }
    }

    /**
     * The match is exact and case-sensitive: "Monthly" is translated but "monthly" is not. Any
     * value not listed is returned unchanged. getPlanName always passes one of the canonical
     * words, while the Stripe card passes the capitalised interval built from planInterval plus
     * "ly".
     */
    private fun getBillingFrequency(context: Context, value:String): String {
        return when (value) {
            "Daily" -> context.getString(R.string.chatbot_billing_daily)
            "Weekly" -> context.getString(R.string.chatbot_billing_weekly)
            "Monthly" -> context.getString(R.string.chatbot_billing_monthly)
            "Yearly" -> context.getString(R.string.chatbot_billing_yearly)
            else -> value
        }
    }

    /**
     * Splits the Play plan id on dots and looks for whole segments. For example, "x.spam.privacy"
     * gives both description lines joined by a newline, "x.spam" gives only the first line, and an
     * id with neither segment gives an empty string. A segment such as "spammer" does not count.
     */
    private fun getDescription(context: Context, planId: String): String{
        val planIds = planId.split(".")
        val ss_dscr = "- " + context.getString(R.string.chatbot_ss_plan_dscr)
        val ps_dscr = "- " + context.getString(R.string.chatbot_ps_plan_dscr)
        val ss = planIds.contains("spam")
        val ps = planIds.contains("privacy")
        return (if(ss) ss_dscr else "") + (if (ps && ss) "\n" else "") + (if (ps) ps_dscr else "")
    }
    /**
     * Same lookup as getBillingFrequency but for the "per <unit>" phrases the price lines build. A
     * unit with no entry, such as "per dayly", is returned unchanged.
     */
    private fun getBillingFrequencyS(context: Context, value:String): String {
        return when (value) {
            "per day" -> context.getString(R.string.chatbot_billing_per_day)
            "per week" -> context.getString(R.string.chatbot_billing_per_week)
            "per month" -> context.getString(R.string.chatbot_billing_per_month)
            "per year" -> context.getString(R.string.chatbot_billing_per_year)
            else -> value
        }
    }
    /**
     * Unlike getDescription, this checks for substrings anywhere in the plan codes. For example,
     * "SS,PS" gives both lines joined by a newline, and "PS" alone gives only the second line.
     */
    private fun getStrDescription(context: Context, planCodes: String): String{
        val ss_dscr = "- " + context.getString(R.string.chatbot_ss_plan_dscr)
        val ps_dscr = "- " + context.getString(R.string.chatbot_ps_plan_dscr)
        val ss = planCodes.contains("SS")
        val ps = planCodes.contains("PS")
        return (if(ss) ss_dscr else "") + (if (ps && ss) "\n" else "") + (if (ps) ps_dscr else "")
    }

    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {

        // Rows are keyed by id. An id other than SEND_ID or RECEIVE_ID matches no branch, so the
        // row keeps whatever visibility the recycled view last had.
        val currentItem = messagesList[position]

        when (currentItem.id) {
            "SEND_ID" -> {
                // show the sent message and hide bot message
                sentLinks = false

                holder.itemView.findViewById<TextView>(R.id.tv_message).apply {
                    text = currentItem.message
                    visibility = View.VISIBLE
                }

                // Every bot widget is hidden explicitly, because a recycled view may still show
                // them from an earlier bot row.
                holder.itemView.findViewById<TextView>(R.id.tv_bot_message).visibility = View.GONE

                holder.itemView.findViewById<ImageView>(R.id.tv_bot_message_icom).visibility = View.GONE

                holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.GONE


                holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility = View.GONE

                holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE

                holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.GONE
            }

            "RECEIVE_ID" -> {
                // show the bot message and hide sent message
                holder.itemView.findViewById<TextView>(R.id.tv_bot_message).apply {
                    text = currentItem.message
                    visibility = View.VISIBLE
                    // A recycled row may have shown the report or refund link: back to plain text.
                    setOnClickListener(null)
                    setTextColor(ContextCompat.getColor(context, R.color.settings_text))
                }

                holder.itemView.findViewById<TextView>(R.id.tv_message).visibility = View.GONE

                holder.itemView.findViewById<ImageView>(R.id.tv_bot_message_icom).visibility = View.VISIBLE
                // The comparison reads the text back from the TextView, not from
                // currentItem.message.
                val textBotMsg = holder.itemView.findViewById<TextView>(R.id.tv_bot_message).text.toString()
                // Selects the layout by comparing the displayed text, as a plain string (links
                // added to a recycled view keep it spannable), with localised string resources. A
                // bot message gets a menu or card only if its text equals one of these strings
                // exactly in the current locale.
                when(textBotMsg){
                    // Two different bot texts share the main menu. Each of its six labels calls
                    // its callback first and then sets the toolbar title to that label's own text.
                    holder.itemView.context.getString(R.string.chatbot_message_what_was_that),
                    holder.itemView.context.getString(R.string.chatbot_message_hello_help)->{
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.VISIBLE

                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.GONE

                        holder.itemView.findViewById<TextView>(R.id.chat_refund).setOnClickListener{ view->
                            val textT = view as TextView
                            refundBtn.invoke()
                            setToolbarTitle(textT.text.toString())
                        }
                        holder.itemView.findViewById<TextView>(R.id.chat_bill).setOnClickListener{ view->
                            val textT = view as TextView
                            billingBtn.invoke()
                            setToolbarTitle(textT.text.toString())
                        }
                        holder.itemView.findViewById<TextView>(R.id.chat_plans).setOnClickListener{ view->
                            val textT = view as TextView
                            updateBtn.invoke()
                            setToolbarTitle(textT.text.toString())
                        }
                        holder.itemView.findViewById<TextView>(R.id.chat_about).setOnClickListener{ view->
                            val textT = view as TextView
                            onAboutAdt.invoke()
                            setToolbarTitle(textT.text.toString())
                        }
                        holder.itemView.findViewById<TextView>(R.id.chat_iss).setOnClickListener{ view->
                            val textT = view as TextView
                            reportIssue.invoke()
                            setToolbarTitle(textT.text.toString())
                        }
                        holder.itemView.findViewById<TextView>(R.id.chat_call).setOnClickListener{ view->
                            val textT = view as TextView
                            callBtn.invoke()
                            setToolbarTitle(textT.text.toString())
                        }

                        holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility = View.GONE
                    }
                    // Plan menu: buying a new plan and changing the current one go to separate
                    // callbacks. Unlike the main menu, these taps do not change the toolbar title.
                    holder.itemView.context.getString(R.string.chatbot_message_to_do)->{
                        //Menu update plan
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.chat_buy_plan).setOnClickListener{
                            updateBtnNew.invoke()
                        }
                        holder.itemView.findViewById<TextView>(R.id.chat_change_plan).setOnClickListener{
                            updateBtnChange.invoke()
                        }

                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility = View.GONE

                    }
                    // The whole message bubble acts as the link here. It is coloured blue and any
                    // tap on it calls reportIssue.
                    holder.itemView.context.getString(R.string.chatbot_message_click_report)->{
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_message).setTextColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.blue_dark)
                        )
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_message).setOnClickListener{
                            reportIssue.invoke()
                        }
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.GONE

                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility = View.GONE
                    }
                    // Same pattern as the report link, but a tap calls refundBtn.
                    holder.itemView.context.getString(R.string.chatbot_message_click_refund)->{
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_message).setTextColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.blue_dark)
                        )
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_message).setOnClickListener{
                            refundBtn.invoke()
                        }
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.GONE

                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility = View.GONE
                    }
                    // The second menu is made of fixed link TextViews. Their underline is removed
                    // with removeLinksUnderline, and LinkMovementMethod is set so that the link
                    // spans in them respond to taps.
                    holder.itemView.context.getString(R.string.chatbot_message_what_to_know)->{
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.VISIBLE

                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(R.id.applink_def).removeLinksUnderline()
                        holder.itemView.findViewById<TextView>(R.id.applink_cancel).removeLinksUnderline()
                        holder.itemView.findViewById<TextView>(R.id.applink_active).removeLinksUnderline()
                        holder.itemView.findViewById<TextView>(R.id.applink_work).removeLinksUnderline()
                        holder.itemView.findViewById<TextView>(R.id.applink_lmore).removeLinksUnderline()

                        holder.itemView.findViewById<TextView>(R.id.applink_def).movementMethod = LinkMovementMethod.getInstance()
                        holder.itemView.findViewById<TextView>(R.id.applink_cancel).movementMethod = LinkMovementMethod.getInstance()
                        holder.itemView.findViewById<TextView>(R.id.applink_active).movementMethod = LinkMovementMethod.getInstance()
                        holder.itemView.findViewById<TextView>(R.id.applink_work).movementMethod = LinkMovementMethod.getInstance()
                        holder.itemView.findViewById<TextView>(R.id.applink_lmore).movementMethod = LinkMovementMethod.getInstance()
                    }
                    holder.itemView.context.getString(R.string.chatbot_message_loading_billing)->{
                        // Stripe and Play subscriptions each fill their own card. A null value
                        // hides that card, so a user can see none, one or both.
                        val plans = curPlans.invoke()
                        val stripeSubscription = plans.stripe
                        val playSubscription = plans.android

                        // Suffix joined to Stripe's planInterval to form a frequency word. For
                        // example, "month" becomes "monthly", and after capitalize it is
                        // "Monthly", which getBillingFrequency then translates.
                        val strInter = "ly"
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.GONE
                        if(stripeSubscription == null){
                            holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                        }else{
                            val strInterS = (stripeSubscription.product.planInterval + strInter).capitalize()
                            // "0.##" keeps at most two decimals and drops zeros at the end. For
                            // example, 10.0 prints as "10" and 9.5 as "9.5".
                            val strPrice = DecimalFormat("0.##").format(stripeSubscription.product.unitPriceAmount)
                            // The symbol comes from the default locale, so the same currency code
                            // may show as a sign or as a code.
                            val strSymbol = Currency.getInstance(stripeSubscription.product.unitPriceCurrency).symbol
                            // Only a symbol exactly equal to "$" goes before the amount. For
                            // example, 9.99 gives "$9.99", while other currencies give forms such
                            // as "9.99€".
                            val strPriceCur = if(strSymbol == "$") "$strSymbol$strPrice" else "$strPrice$strSymbol"
                            holder.itemView.findViewById<TextView>(R.id.custStripeEmail).text = email
                            holder.itemView.findViewById<TextView>(R.id.custStripePlan).text =
                                getPlanName(holder.itemView.context, stripeSubscription.product.customerFacingName)
                            // status, planCodes and dueDate must be non-null for a Stripe
                            // subscription. The !! operators throw otherwise.
                            holder.itemView.findViewById<TextView>(R.id.custStripeStatus).text =
                                ChatbotSupportActivity.getResSubsStatus(stripeSubscription.status!!, holder.itemView.context)

                            // With no last four digits the whole card row is hidden. Otherwise
                            // only those digits are shown after a masked prefix.
                            if(stripeSubscription.last4 == null){
                                holder.itemView.findViewById<LinearLayout>(R.id.custStripeCardCont).visibility = View.GONE
                            }else{
                                holder.itemView.findViewById<TextView>(R.id.custStripeCard).text = "xxxx xxxx xxxx ${stripeSubscription.last4}"
                            }
                            holder.itemView.findViewById<TextView>(R.id.custStripeInter).text =
                                getBillingFrequency(holder.itemView.context, strInterS)
                            holder.itemView.findViewById<TextView>(R.id.custStripeDesc).text =
                                getStrDescription(holder.itemView.context, stripeSubscription.product.planCodes!!)
                            // The unit is built as "per " plus the raw planInterval, for example
                            // "per month", which getBillingFrequencyS then translates.
                            holder.itemView.findViewById<TextView>(R.id.custStripePrice).text =
                                strPriceCur + " " + getBillingFrequencyS(holder.itemView.context,
                                    "per ${stripeSubscription.product.planInterval}")
                            holder.itemView.findViewById<TextView>(R.id.custStripeBill).text =
                                getDueDates(stripeSubscription.dueDate!!)
                        }
                        if(playSubscription == null){
                            holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE
                        }else{
                            val dfm = DecimalFormat("0.##")
                            // The base plan list must be non-null and non-empty, because only its
                            // first entry is read.
                            val subscriptions = playSubscription.subscriptionBasePlan!!
                            val isMonthly = subscriptions[0] == "retain.spam.shield.monthly"
                            // Gets the frequency word from the base plan id. The one listed
                            // monthly id takes its last dot segment, "monthly". Any other id drops
                            // its last dash segment and takes the one before it. For example,
                            // "x-yearly-v2" gives "yearly". That branch expects at least two
                            // dash-separated segments, otherwise last() on the empty list throws.
                            val subscriptionsStrs = if (isMonthly) subscriptions[0].split(".").last() else subscriptions[0].split("-").dropLast(1).last()
                            val strPrice = dfm.format(playSubscription.price)
                            val strSymbol = Currency.getInstance(playSubscription.priceCurrency).symbol

                            val strPriceCur = if(strSymbol == "$") "$strSymbol$strPrice" else "$strPrice$strSymbol"
                            holder.itemView.findViewById<TextView>(R.id.custEmail).text = email
                            holder.itemView.findViewById<TextView>(R.id.custPlan).text =
                                getPlanName(holder.itemView.context, playSubscription.product.name)
                            holder.itemView.findViewById<TextView>(R.id.custStatus).text =
                                ChatbotSupportActivity.getResSubsStatus(playSubscription.status!!, holder.itemView.context)
                            // Play subscriptions never show a card row, so both the row and its
                            // divider line are hidden.
                            holder.itemView.findViewById<LinearLayout>(R.id.custCardCont).visibility = View.GONE
                            holder.itemView.findViewById<View>(R.id.custCardContLine).visibility = View.GONE
                            holder.itemView.findViewById<TextView>(R.id.custDesc).text =
                                getDescription(holder.itemView.context,playSubscription.planId!!)
                            // Turns the frequency word into a unit. "daily" becomes "day", and any
                            // other word loses its "ly", so "monthly" becomes "month" and "yearly"
                            // becomes "year". The result is then looked up as "per <unit>".
                            holder.itemView.findViewById<TextView>(R.id.custPrice).text =
                                strPriceCur + " " + getBillingFrequencyS(holder.itemView.context,
                                    "per " + subscriptionsStrs.toLowerCase().let { if (it == "daily") "day" else it.replace("ly", "") })
                            // Only capitalised, not passed through getBillingFrequency, so this
                            // label stays in the form taken from the plan id.
                            holder.itemView.findViewById<TextView>(R.id.custInter).text =
                                subscriptionsStrs.capitalize()
                            // Unlike the Stripe card, a missing due date is allowed here and shows
                            // as "-".
                            holder.itemView.findViewById<TextView>(R.id.custBill).text =
                                if (playSubscription.dueDate != null) getDueDates(playSubscription.dueDate!!) else "-"
                        }

                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.GONE

                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility = View.GONE
                    }
                    // The call prompt uses its own TextView and hides the normal bot bubble.
                    // Tapping anywhere on it opens the dialer through openCallDialer.
                    holder.itemView.context.getString(R.string.chatbot_message_call)->{
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).apply {
                            visibility = View.VISIBLE
                            // getText keeps any styling defined in the string resource, and the
                            // SpannableString allows a colour span to be added on top.
                            val messageText = SpannableString(context.getText(R.string.chatbot_message_call))
                            val resText = context.getString(R.string.chatbot_message_call_phone)
                            // The phone string must appear inside the call message. If it does
                            // not, indexOf returns -1 and setSpan throws for the negative start.
                            val startIndex = messageText.indexOf(resText)
                            // highlight the phone number inside the message
                            val endIndex = startIndex + resText.length
                            messageText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_dark)), startIndex, endIndex, 0)
                            text = messageText
                            setOnClickListener{
                                openCallDialer.invoke()
                            }
                        }

                        holder.itemView.findViewById<TextView>(R.id.tv_bot_message).visibility = View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.GONE
                    }
                    else -> {
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility = View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.tv_bot_billing_2).visibility = View.GONE
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu_2).visibility = View.GONE

                        holder.itemView.findViewById<LinearLayout>(R.id.bot_plan_menu).visibility = View.GONE

                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility = View.GONE
                    }
                }
                // Runs after the text comparison, for every bot row. It turns web URLs, email
                // addresses and phone numbers in the bubble into links, which is why a recycled
                // view can hold spannable text.
                Linkify.addLinks(holder.itemView.findViewById<TextView>(R.id.tv_bot_message), Linkify.ALL)
            }
        }
    }

    /**
     * Appends to the end and notifies only the new last position. For example, a list of 3 becomes
     * 4 and position 3 is reported. Like any RecyclerView notify call, it must run on the main
     * thread.
     */
    fun insertMessage(message: ChatMessage) {
        messagesList.add(message)
        notifyItemInserted(messagesList.size - 1)
    }
}
