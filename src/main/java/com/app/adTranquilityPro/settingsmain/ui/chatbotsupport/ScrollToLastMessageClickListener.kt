/*
 * When a view is clicked, waits 100 ms off the main thread and then scrolls the activity's
 * rv_messages list to its last item.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.app.adTranquilityPro.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScrollToLastMessageClickListener(private val activity: ChatbotSupportActivity) : View.OnClickListener{

    override fun onClick(v: View?) {
        // Scroll to the last message after a short delay

        GlobalScope.launch {
            delay(100)

            // The RecyclerView is only touched after switching back to Main.
            withContext(Dispatchers.Main) {
                // itemCount is read when the scroll runs, so messages added during the pause are
                // included.
                activity.findViewById<RecyclerView>(R.id.rv_messages).scrollToPosition(activity.adapter.itemCount - 1)

            }
        }
    }

}
