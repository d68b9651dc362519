/*
 * Shows a chat history in a RecyclerView, with each row inflated from one layout whose views are
 * shown or hidden according to the message's id. New entries go through insertMessage, which
 * appends them and notifies the adapter. Binding then picks either the user bubble or a bot reply.
 * For a bot reply it matches the text against string resources to show the option menu, a support
 * link or a phone line. Taps call back into the four lambdas passed in, so the host screen decides
 * what contacting support, calling or retitling does.
 */
package com.app.adTranquilityPro.chatbot.ui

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
import com.app.adTranquilityPro.app.extensions.writeToSupport
import com.app.adTranquilityPro.chatbot.domain.model.ChatMessage

/**
 * The two menu callbacks run together with setToolbarTitle, which receives the tapped option's
 * label; openCallDialer runs only from the call reply's line.
 */
class ChatBotMessagingAdapter(
    val contactSupport: () -> Unit,
    val callBtn: () -> Unit,
    val openCallDialer: () -> Unit,
    val setToolbarTitle: (String) -> Unit
) :
    RecyclerView.Adapter<ChatBotMessagingAdapter.MessageViewHolder>() {

    /**
     * Keeps no view references, so every bind looks each view up again with findViewById on the
     * row's itemView.
     */
    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Changes made straight to this list, rather than through insertMessage, are not announced to
     * the RecyclerView and need their own notify call.
     */
    var messagesList: MutableList<ChatMessage> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        /**
         * attachToParent is false because the RecyclerView adds the row itself; the same layout
         * serves both senders.
         */
        return MessageViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_chatbot_message,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = messagesList.size

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val currentItem = messagesList[position]

        // Only these two literal ids are handled; a message with any other id changes no view in
        // the row.
        when (currentItem.id) {

            "SEND_ID" -> {
                // A user message shows only tv_message; every bot view, the menu and the call line
                // are hidden so that a recycled bot row shows nothing of its earlier content.
                holder.itemView.findViewById<TextView>(R.id.tv_message).text =
                    currentItem.message
                holder.itemView.findViewById<TextView>(R.id.tv_message).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_bot_message).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.tv_bot_message_icom).visibility = View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility =
                    View.GONE
                holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility =
                    View.GONE
            }

            "RECEIVE_ID" -> {
                val tvBot = holder.itemView.findViewById<TextView>(R.id.tv_bot_message)

                tvBot.let {
                    it.text = currentItem.message
                    it.visibility = View.VISIBLE
                    // A recycled holder may have shown the contact reply: back to plain text.
                    it.setOnClickListener(null)
                    // Resets the colour, since the contact reply turns this view blue.
                    it.setTextColor(ContextCompat.getColor(it.context, R.color.onboarding_text))
                }
                holder.itemView.findViewById<TextView>(R.id.tv_message).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.tv_bot_message_icom).visibility = View.VISIBLE

                // The branch is chosen by comparing the shown text, as a plain string (links added
                // to a recycled view keep it spannable), with string resources, so a reply must
                // equal one exactly. The greeting and "what was that" replies show the menu. The
                // contact reply becomes a support link, the call reply becomes the phone line, and
                // any other reply is plain text.
                if (holder.itemView.findViewById<TextView>(R.id.tv_bot_message).text.toString() !=
                    holder.itemView.context.getString(R.string.chatbot_message_what_was_that) &&
                    holder.itemView.findViewById<TextView>(R.id.tv_bot_message).text.toString() !=
                    holder.itemView.context.getString(R.string.chatbot_message_hello_help)
                ) {
                    // For the contact reply, the bubble text itself becomes the tap target,
                    // opening support through writeToSupport, and is coloured like a link.
                    if (holder.itemView.findViewById<TextView>(R.id.tv_bot_message).text.toString() ==
                        holder.itemView.context.getString(R.string.chatbot_message_click_contact)
                    ) {
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_message)
                            .setTextColor(
                                ContextCompat.getColor(
                                    holder.itemView.context,
                                    R.color.blue_dark
                                )
                            )
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_message)
                            .setOnClickListener {
                                holder.itemView.context.writeToSupport()
                            }
                        holder.itemView.findViewById<TextView>(R.id.applink_supp).movementMethod =
                            LinkMovementMethod.getInstance()
                        holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility =
                            View.GONE
                    } else {
                        // For the call reply, the bot bubble is hidden and the text is shown in
                        // tv_bot_call_message instead, with only the phone part coloured.
                        if (holder.itemView.findViewById<TextView>(R.id.tv_bot_message).text.toString() ==
                            holder.itemView.findViewById<TextView>(R.id.tv_bot_message).context.getString(
                                R.string.chatbot_message_call
                            )
                        ) {
                            // The phone string must occur inside the call text, because its
                            // indexOf result is where the colour span starts; getText keeps any
                            // styling the resource carries.
                            holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message)
                                .visibility = View.VISIBLE
                            // full text to show
                            val message =
                                holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message)
                                    .context.getText(
                                    R.string.chatbot_message_call
                                )

                            // to make a Spannable we need SpannableString
                            val spannableString = SpannableString(message)

                            // String to find within TextView
                            val stringToFind =
                                holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message)
                                    .context.getString(
                                    R.string.chatbot_message_call_phone
                                )

                            // to specify the link color
                            val colorSpan = ForegroundColorSpan(
                                ContextCompat.getColor(
                                    holder.itemView.findViewById<TextView>(
                                        R.id.tv_bot_call_message
                                    ).context, R.color.blue_dark
                                )
                            )

                            // finding the index of the string to be colored
                            val indexOfLink = message.indexOf(stringToFind)

                            // setting the span between the found indexes
                            spannableString.setSpan(
                                colorSpan,
                                indexOfLink,
                                indexOfLink + stringToFind.length,
                                0
                            )

                            // finally setting the final spannableString
                            holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).text =
                                spannableString

                            // The whole call line, not only the coloured number, opens the dialer.
                            holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message)
                                .setOnClickListener {
                                    openCallDialer()
                                }
                            holder.itemView.findViewById<TextView>(R.id.tv_bot_message).visibility =
                                View.GONE
                            holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility =
                                View.GONE
                        } else {
                            // Any other reply shows only the plain bubble, which was already made
                            // visible above.
                            holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility =
                                View.GONE
                            holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message)
                                .visibility = View.GONE
                        }
                    }
                } else {
                    // The greeting and "what was that" replies show the option menu; the URL spans
                    // in each link view are redrawn without an underline and made clickable
                    // through LinkMovementMethod.
                    holder.itemView.findViewById<LinearLayout>(R.id.bot_msg_menu).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.applink_def).removeLinksUnderline()
                    holder.itemView.findViewById<TextView>(R.id.applink_inst).removeLinksUnderline()
                    holder.itemView.findViewById<TextView>(R.id.applink_work).removeLinksUnderline()
                    holder.itemView.findViewById<TextView>(R.id.applink_supp).removeLinksUnderline()
                    // The listener casts the tapped view to TextView so that its label can become
                    // the toolbar title after contactSupport runs.
                    holder.itemView.findViewById<TextView>(R.id.applink_supp).setOnClickListener {

                        val tv = it as TextView
                        contactSupport()
                        setToolbarTitle(tv.text.toString())
                    }
                    // The call option follows the same pattern, passing its label to
                    // setToolbarTitle after callBtn.
                    holder.itemView.findViewById<TextView>(R.id.chat_call).setOnClickListener {
                        val tv = it as TextView
                        callBtn()
                        setToolbarTitle(tv.text.toString())
                    }

                    holder.itemView.findViewById<TextView>(R.id.applink_supp).movementMethod =
                        LinkMovementMethod.getInstance()
                    holder.itemView.findViewById<TextView>(R.id.applink_def).movementMethod =
                        LinkMovementMethod.getInstance()
                    holder.itemView.findViewById<TextView>(R.id.applink_inst).movementMethod =
                        LinkMovementMethod.getInstance()
                    holder.itemView.findViewById<TextView>(R.id.applink_work).movementMethod =
                        LinkMovementMethod.getInstance()
                    holder.itemView.findViewById<TextView>(R.id.tv_bot_call_message).visibility =
                        View.GONE
                }
                // Runs for every bot reply after the branch, turning any patterns that Linkify.ALL
                // covers in the bubble into links.
                Linkify.addLinks(
                    holder.itemView.findViewById<TextView>(R.id.tv_bot_message),
                    Linkify.ALL
                )
            }
        }

    }

    /**
     * Appends to the end and announces one insertion at the new last index: with three messages
     * already, the new one lands at position 3 and is notified there.
     */
    fun insertMessage(message: ChatMessage) {
        this.messagesList.add(message)
        notifyItemInserted(messagesList.size - 1)
    }

}
