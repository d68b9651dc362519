/*
 * Drives the chat screen the way a user would: it types into the message field, clicks send, moves
 * the main-looper clock forward so the delayed bot reply is posted, and then lays out the message
 * list to reach a row by position. User messages land at even positions and bot replies at odd
 * ones. The tests cover that flow, the link inside a reply, when a reply's menu is shown, how
 * rebound rows behave, and the greeting menu's call and support actions.
 */
package com.app.adTranquilityPro.chatbot

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.chatbot.ui.InstChatBotActivity
import com.google.android.material.appbar.MaterialToolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InstChatBotActivityTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    private lateinit var activity: InstChatBotActivity
    /**
     * Looked up on every access, so it always refers to the current activity.
     */
    private val list get() = activity.requireViewById<RecyclerView>(R.id.rv_messages)

    private fun open() {
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        activity = Robolectric.buildActivity(InstChatBotActivity::class.java).setup().get()
    }

    private fun send(text: String) {
        activity.requireViewById<EditText>(R.id.et_message).setText(text)
        activity.requireViewById<AppCompatButton>(R.id.btn_send).performClick()
    }

    /** Lets the bot's delayed reply arrive, lays the list out and gives the row at [position]. */
    private fun row(position: Int): View {
        // Runs every main-looper task due within the next 1 100 ms, which includes the bot's
        // posted reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        // RecyclerView only creates view holders during layout. A fixed 1080×4000 size gives room
        // for the rows the tests ask for, and findViewHolderForAdapterPosition returns null for
        // any row not laid out, hence the !!.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun repliesToMessagesAndIgnoresAnEmptyOne() {
        open()
        send("hello")
        // Sending clears the input field.
        assertEquals("", activity.requireViewById<EditText>(R.id.et_message).text.toString())
        assertEquals("hello", row(0).requireViewById<TextView>(R.id.tv_message).text.toString())
        val greeting = row(1)
        assertEquals(activity.getString(R.string.chatbot_message_hello_there),
            greeting.requireViewById<TextView>(R.id.tv_bot_message).text.toString())
        // The greeting reply shows the menu, while the install reply at row 3 hides it.
        assertEquals(View.VISIBLE, greeting.requireViewById<View>(R.id.bot_msg_menu).visibility)

        send("how do I install")
        val install = row(3).requireViewById<TextView>(R.id.tv_bot_message)
        assertTrue(install.text.startsWith(activity.getString(R.string.chatbot_message_install_activate)))
        val links = (install.text as Spanned).getSpans(0, install.text.length, URLSpan::class.java)
        // The install reply carries exactly one URLSpan; single() fails on zero links or on more
        // than one.
        assertTrue(links.single().url.contains("Install-and-Activate"))
        assertEquals(View.GONE, row(3).requireViewById<View>(R.id.bot_msg_menu).visibility)

        // An empty message is ignored, so the count stays at 4: two user rows and two bot rows.
        send("")
        row(3)
        assertEquals(4, list.adapter!!.itemCount)
    }

    @Test
    fun aRecycledRowShowsOnlyItsOwnReply() {
        open()
        send("how do I install")
        // Each row call lets one reply arrive, so the bot replies sit at positions 1, 3 and 5.
        row(1)
        send("contact")
        row(3)
        send("qwerty")
        row(5)
        val adapter = list.adapter!!
        // The install reply's row holds a link; bound to the default reply, it shows the menu.
        val linked = list.findViewHolderForAdapterPosition(1)!!
        // Rebinds the holder that showed the install reply to the default reply at position 5; its
        // menu has to become visible again.
        adapter.bindViewHolder(linked, 5)
        assertEquals(View.VISIBLE, linked.itemView.requireViewById<View>(R.id.bot_msg_menu).visibility)
        // The contact reply's row, bound to a plain reply, no longer opens the support writer.
        val contact = list.findViewHolderForAdapterPosition(3)!!
        adapter.bindViewHolder(contact, 1)
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Clears earlier starts so that only a start caused by the click below would be seen.
        started.clearNextStartedActivities()
        contact.itemView.requireViewById<TextView>(R.id.tv_bot_message).performClick()
        assertEquals(null, started.nextStartedActivity)
    }

    @Test
    fun greetingMenuCallsAndContactsSupport() {
        open()
        send("hi")
        val toolbar = activity.requireViewById<MaterialToolbar>(R.id.toolbar)
        val started = shadowOf(RuntimeEnvironment.getApplication())

        // The call menu item sets the toolbar title and adds a call reply, which lands at position
        // 2.
        row(1).requireViewById<TextView>(R.id.chat_call).performClick()
        assertEquals(activity.getString(R.string.chatbot_menu_call), toolbar.title.toString())
        val call = row(2).requireViewById<TextView>(R.id.tv_bot_call_message)
        assertEquals(View.VISIBLE, call.visibility)
        assertEquals(activity.getString(R.string.chatbot_message_call), call.text.toString())
        call.performClick()
        val dial = started.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The data is decoded before comparing so that characters escaped in the tel: URI do not
        // break the match.
        assertEquals("tel:" + activity.getString(R.string.chatbot_message_call_phone), Uri.decode(dial.data.toString()))

        row(1).requireViewById<TextView>(R.id.applink_supp).performClick()
        assertEquals(activity.getString(R.string.chatbot_menu_support), toolbar.title.toString())
        // The support item opens a chooser rather than a single target.
        assertEquals(Intent.ACTION_CHOOSER, started.nextStartedActivity.action)
    }
}
