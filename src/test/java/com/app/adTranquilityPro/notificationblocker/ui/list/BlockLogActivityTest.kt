/*
 * Fills the block log through NotificationsInteractor, opens BlockLogActivity and reads the
 * laid-out RecyclerView rows as text. The list groups entries under a date divider for each day.
 * The test uses edit mode, single selection, select-all and delete, and checks both the rows and
 * the visibility of the buttons after each step.
 */
package com.app.adTranquilityPro.notificationblocker.ui.list

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.extensions.toReadableFormat
import com.app.adTranquilityPro.notificationblocker.domain.Notification
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.waitUntil
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BlockLogActivityTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    /** Each visible row as its date (divider) or "app: title" (item). */
    private fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        // Only divider rows contain dateTextView. For item rows the elvis falls through to the app
        // name and title, and the !! asserts that an item row has both.
        row.findViewById<TextView>(R.id.dateTextView)?.text?.toString()
            ?: "${row.findViewById<TextView>(R.id.notificationAppName)!!.text}: " +
            row.findViewById<TextView>(R.id.notificationTitle)!!.text
    }

    @Test
    fun listsByDaySelectsAndDeletes() {
        val app = RuntimeEnvironment.getApplication()
        // Installs a package with a label so the list can show "Shop" as the app name instead of
        // the raw package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.shop.app"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.shop.app"
                nonLocalizedLabel = "Shop"
            }
        })
        val interactor = KoinContextHandler.get().get<NotificationsInteractor>()
        val now = System.currentTimeMillis()
        // Three days apart, the two entries are sure to fall on different days and so get separate
        // dividers.
        val earlier = now - TimeUnit.DAYS.toMillis(3)
        listOf(earlier to "Old news", now to "Sale").forEach { (time, title) ->
            interactor.addNotification(Notification(packageName = "com.shop.app", title = title, postedTimeMillis = time))
                .subscribeOn(Schedulers.io()).blockingAwait()
        }

        val activity = Robolectric.buildActivity(BlockLogActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.notificationsRecyclerView)!!
        // The log loads asynchronously. Four children means two dividers and two items, listed
        // oldest first.
        waitUntil { list.childCount == 4 }
        assertEquals(
            listOf(earlier.toReadableFormat("EEE, dd MMMM"), "Shop: Old news", now.toReadableFormat("EEE, dd MMMM"), "Shop: Sale"),
            rows(list)
        )
        val edit = activity.findViewById<View>(R.id.editButton)!!
        val delete = activity.findViewById<View>(R.id.deleteButton)!!

        // Edit, select one, delete: only that one goes (with its day's divider).
        edit.performClick()
        // Runs the main-looper work posted by entering edit mode before visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(delete.isShown && activity.findViewById<View>(R.id.selectAllView)!!.isShown)
        // Child 1 is the "Old news" item; its divider goes with it because it was the only entry
        // for that day.
        list.getChildAt(1).performClick()
        delete.performClick()
        waitUntil { list.childCount == 2 }
        assertEquals(listOf(now.toReadableFormat("EEE, dd MMMM"), "Shop: Sale"), rows(list))
        // A delete leaves edit mode: the edit button comes back and the delete button is hidden.
        assertTrue(edit.isShown && !delete.isShown)

        // Select all, delete: the log is empty.
        edit.performClick()
        activity.findViewById<View>(R.id.selectAllView)!!.performClick()
        delete.performClick()
        waitUntil { list.childCount == 0 && activity.findViewById<View>(R.id.emptyTextView)!!.isShown }
        // Both flags are put in one string, so a failure shows both at once.
        assertEquals("edit false delete false", "edit ${edit.isShown} delete ${delete.isShown}")
    }
}
