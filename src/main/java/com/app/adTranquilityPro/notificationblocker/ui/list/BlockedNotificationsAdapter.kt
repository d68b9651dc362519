/*
 * Shows the view model's flat list in a RecyclerView, with two row types: date dividers and
 * notification items. A notification row shows app icon, name, title and time, plus a radio marker
 * when `mode` is in select mode. `notifications` is assigned directly; only a change of `mode`
 * triggers a full rebind here, so each item row redraws its marker against the new selection.
 * Clicks on notification rows go to `onItemClick`.
 */
package com.app.adTranquilityPro.notificationblocker.ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.notificationblocker.ui.setAppIconByPackage
import com.app.adTranquilityPro.notificationblocker.ui.list.data.NotificationData
import com.app.adTranquilityPro.notificationblocker.ui.list.data.SelectMode

class BlockedNotificationsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var mode: SelectMode = SelectMode.Disabled
        set(value) {
            // Skips the rebind when an equal mode is set again, which avoids redrawing every row.
            if (value != field) {
                field = value

                notifyDataSetChanged()
            }
        }
    var notifications: List<NotificationData> = listOf()

    var onItemClick: (item: NotificationData.Item) -> Unit = {}

    /**
     * Any entry that is not an Item, including a position with no entry, is treated as a divider.
     */
    override fun getItemViewType(position: Int): Int =
        when (notifications.getOrNull(position)) {
            is NotificationData.Item -> TYPE_ITEM
            else -> TYPE_DIVIDER
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> {
                NotificationHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.item_blocked_notification,
                            parent,
                            false,
                        )
                )
            }

            else -> {
                NotificationDividerHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.item_blocked_notification_divider,
                            parent,
                            false,
                        )
                )
            }
        }
    }

    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.setIsRecyclable(true)

        // The holder type checks keep a row from being bound by the wrong holder if the list
        // changed after the holder was created.
        when (val item = notifications[position]) {
            is NotificationData.Item -> {
                if (holder is NotificationHolder) {
                    holder.bind(item)
                }
            }

            is NotificationData.Divider -> {
                if (holder is NotificationDividerHolder) {
                    holder.bind(item)
                }
            }
        }
    }

    inner class NotificationHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: NotificationData.Item) {
            val selectModeEnabled = mode.isSelectModeEnabled

            // The listener is set again on each bind so a recycled view reports the item it now
            // shows, not an earlier one.
            itemView.setOnClickListener {
                onItemClick(item)
            }
            itemView.findViewById<ImageView>(R.id.notificationAppIcon)
                .apply {
                    setAppIconByPackage(this, item.packageName)
                }
            itemView.findViewById<TextView>(R.id.notificationAppName).text = item.applicationName
            itemView.findViewById<TextView>(R.id.notificationTitle).text = item.title
            itemView.findViewById<TextView>(R.id.notificationTime).text =
                item.timeSinceNotificationPosted
            itemView.findViewById<ImageView>(R.id.notificationSelectedImageView).visibility =
                if (selectModeEnabled) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            // The marker is checked when the id is in the mode's selection and unchecked
            // otherwise; outside select mode it stays hidden.
            if (selectModeEnabled) {
                itemView.findViewById<ImageView>(R.id.notificationSelectedImageView).setImageResource(
                    if (mode.containsNotificationId(item.id)) {
                        R.drawable.ic_radio_button_checked
                    } else {
                        R.drawable.ic_radio_button_unchecked
                    }
                )
            }
        }
    }

    inner class NotificationDividerHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: NotificationData.Divider) {
            itemView.findViewById<TextView>(R.id.dateTextView).text = item.readableDate
        }
    }

    companion object {
        private const val TYPE_ITEM = 0
        const val TYPE_DIVIDER = 1
    }
}
