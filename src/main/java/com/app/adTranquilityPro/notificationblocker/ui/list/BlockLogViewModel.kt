/*
 * Holds the state behind the blocked-notification log screen: it turns stored notifications into a
 * flat list of date dividers and items, and tracks the edit menu, the row selection, the
 * select-all toggle and the sticky date header. Each piece of state lives in a private field
 * paired with a BehaviorSubject, and the private update functions write both so the UI streams and
 * the field-based logic agree. `listenToNotifications` must be subscribed for `notifications` to
 * be filled, because the selection and header methods read that cached list. The normal edit flow
 * is `editNotifications`, then `selectNotification` or `selectAllNotifications`, then
 * `deleteNotifications`, which ends in `resetStates`.
 */
package com.app.adTranquilityPro.notificationblocker.ui.list

import android.content.Context
import android.text.format.DateUtils
import androidx.lifecycle.ViewModel
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.extensions.toReadableFormat
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.notificationblocker.domain.Notification
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.notificationblocker.extensions.areDatesFromSameDay
import com.app.adTranquilityPro.notificationblocker.extensions.getAppNameByPackage
import com.app.adTranquilityPro.notificationblocker.ui.list.data.BlockLogMenuState
import com.app.adTranquilityPro.notificationblocker.ui.list.data.NotificationData
import com.app.adTranquilityPro.notificationblocker.ui.list.data.SelectAllNotificationsState
import com.app.adTranquilityPro.notificationblocker.ui.list.data.SelectMode
import com.app.adTranquilityPro.notificationblocker.ui.list.data.TopDateIndicatorState
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class BlockLogViewModel(
    private val notificationsInteractor: NotificationsInteractor,
    private val appDataRepository: AppDataRepository,
    private val context: Context,
) : ViewModel() {

    /**
     * Current values mirrored by the subjects below; change them only through the update
     * functions, or the field and the emitted state drift apart.
     */
    private var blockLogMenuState: BlockLogMenuState = BlockLogMenuState.None
    private var selectMode: SelectMode = SelectMode.Disabled
    private var selectAllNotificationsState: SelectAllNotificationsState = SelectAllNotificationsState.NotVisible
    /**
     * Last list emitted by `listenToNotifications`, with dividers included, so its indices match
     * adapter positions.
     */
    private var notifications: List<NotificationData> = listOf()

    /**
     * Seeded with the current value so a new subscriber gets the present state at once instead of
     * waiting for the next change.
     */
    private val blockLogMenuStateSubject: BehaviorSubject<BlockLogMenuState> =
        BehaviorSubject.create<BlockLogMenuState>().apply {
            onNext(blockLogMenuState)
        }

    private val selectModeSubject: BehaviorSubject<SelectMode> =
        BehaviorSubject.create<SelectMode>().apply {
            onNext(selectMode)
        }

    private val selectAllNotificationsStateSubject: BehaviorSubject<SelectAllNotificationsState> =
        BehaviorSubject.create<SelectAllNotificationsState>().apply {
            onNext(selectAllNotificationsState)
        }

    private val topDateIndicatorStateSubject: BehaviorSubject<TopDateIndicatorState> =
        BehaviorSubject.create<TopDateIndicatorState>().apply {
            onNext(TopDateIndicatorState.NotVisible)
        }

    /**
     * Turns the interactor's notifications into one flat list of dividers and items. The input is
     * split into chunks of 500, and each chunk is mapped separately with its own leading divider,
     * dropped where the chunk goes on with the previous chunk's day.
     */
    fun listenToNotifications(): Flowable<List<NotificationData>> =
        notificationsInteractor.listenToNotifications()
            .map { items ->
                var list = listOf<NotificationData>()

                for (chunk in items.chunked(500)) {
                    // A non-empty mapped list always ends with an Item, so this reads the time of
                    // the last notification placed so far. If chunk one ends on Monday and chunk
                    // two starts on Monday, chunk two's leading divider is dropped and the day
                    // keeps a single header.
                    val previous = (list.lastOrNull() as? NotificationData.Item)?.postedTimeMillis
                    val mapped = mapNotificationWithDividers(chunk)
                    list = list + if (previous != null && areDatesFromSameDay(chunk.first().postedTimeMillis, previous)) mapped.drop(1) else mapped
                }

                list
            }
            .doOnNext { items ->
                notifications = items

                // An empty log always drops to None, even in the middle of a delete, because there
                // is nothing left to select.
                if (items.isEmpty()) {
                    updateBlockLogMenuState(BlockLogMenuState.None)
                } else {
                    // While the user is choosing rows, a refresh must not flip the menu back to
                    // EditMode.
                    if (blockLogMenuState !is BlockLogMenuState.DeleteMode) {
                        updateBlockLogMenuState(BlockLogMenuState.EditMode)
                    }
                }
            }

    /**
     * `hide` stops callers from casting back to the subject and pushing values; LATEST keeps only
     * the newest state for a slow consumer.
     */
    fun listenToBlockLogMenuState(): Flowable<BlockLogMenuState> =
        blockLogMenuStateSubject.hide().toFlowable(BackpressureStrategy.LATEST)

    fun listenToSelectMode(): Flowable<SelectMode> =
        selectModeSubject.hide().toFlowable(BackpressureStrategy.LATEST)


    fun listenToSelectAllNotificationsState(): Flowable<SelectAllNotificationsState> =
        selectAllNotificationsStateSubject.hide().toFlowable(BackpressureStrategy.LATEST)

    fun listenToTopDateIndicatorState(): Flowable<TopDateIndicatorState> =
        topDateIndicatorStateSubject.hide().toFlowable(BackpressureStrategy.LATEST)

    /**
     * Enters select mode with nothing chosen and shows the select-all control as unchecked.
     */
    fun editNotifications() {
        updateBlockLogMenuState(BlockLogMenuState.DeleteMode)
        updateSelectMode(SelectMode.Enabled(setOf()))
        updateSelectAllNotificationsState(SelectAllNotificationsState.VisibleNotSelected)
    }

    fun selectAllNotifications() {
        // The new selection holds the id of every Item in the cached list, with dividers skipped.
        selectMode.actionIfEnabledState {
            updateSelectMode(
                SelectMode.Enabled(
                    selectedNotifications = notifications.filterIsInstance<NotificationData.Item>().map { it.id }.toSet()
                )
            )
        }

        // Set outside the block, so the toggle shows as selected whatever the current mode is.
        updateSelectAllNotificationsState(SelectAllNotificationsState.VisibleSelected)
    }

    fun deleteNotifications(): Completable {
        val ids = selectMode.notificationsIds

        // With no ids the call completes at once, so `doOnComplete` still runs and the screen
        // leaves edit mode.
        return if (ids.isEmpty()) {
            Completable.complete()
        } else {
            // Ids go to the interactor in chunks of at most 999, one delete call per chunk.
            Completable.concat(
                ids.chunked(999).mapTo(HashSet()) { chunk ->
                    notificationsInteractor.deleteNotificationsByIds(chunk)
                }
            )
        }
            .doOnComplete {
                resetStates()
            }
    }

    fun resetStates() {
        // An emptied log has nothing to edit, whichever comes first: the refreshed list or this.
        updateBlockLogMenuState(if (notifications.isEmpty()) BlockLogMenuState.None else BlockLogMenuState.EditMode)
        updateSelectMode(SelectMode.Disabled)
        updateSelectAllNotificationsState(SelectAllNotificationsState.NotVisible)
    }

    fun selectNotification(notificationId: Long) {
        // Toggles one id in a copy of the set. Deselecting any row clears the select-all mark,
        // while selecting a row never sets it, even when that row completes the set.
        selectMode.actionIfEnabledState { selectModeEnabledState ->
            val tempSet = selectModeEnabledState.selectedNotifications.toMutableSet()

            if (tempSet.contains(notificationId)) {
                tempSet.remove(notificationId)
                updateSelectAllNotificationsState(SelectAllNotificationsState.VisibleNotSelected)
            } else {
                tempSet.add(notificationId)
            }

            updateSelectMode(selectModeEnabledState.copy(selectedNotifications = tempSet))
        }
    }

    /**
     * The header shows a date only when the row at this position is a divider; an out-of-range
     * position gives null and hides it.
     */
    fun updateTopDateIndicatorForCurrentPosition(position: Int) {
        val item = notifications.getOrNull(position)

        if (item is NotificationData.Divider) {
            topDateIndicatorStateSubject.onNext(TopDateIndicatorState.Visible(item.readableDate))
        } else {
            topDateIndicatorStateSubject.onNext(TopDateIndicatorState.NotVisible)
        }
    }

    /**
     * Searches backwards from the row just above `position` for the nearest divider. For [Mon,
     * item, item, Sun, item] and position 4, the search stops at index 3 and shows Sun; position
     * 0, or no divider above, hides the header.
     */
    fun updateTopDateIndicatorForPreviousPosition(position: Int) {
        var divider: NotificationData? = null
        var dividerFound = false

        if (position > 0) {
            for (i in position - 1 downTo 0) {
                val item = notifications[i]

                if (item is NotificationData.Divider) {
                    dividerFound = true
                    divider = item
                    break
                }
            }
        }

        topDateIndicatorStateSubject.onNext(
            if (dividerFound && divider is NotificationData.Divider) {
                TopDateIndicatorState.Visible(divider.readableDate)
            } else {
                TopDateIndicatorState.NotVisible
            }
        )
    }

    private fun updateBlockLogMenuState(state: BlockLogMenuState) {
        blockLogMenuState = state

        blockLogMenuStateSubject.onNext(state)
    }

    private fun updateSelectMode(selectMode: SelectMode) {
        this.selectMode = selectMode

        selectModeSubject.onNext(selectMode)
    }

    private fun updateSelectAllNotificationsState(state: SelectAllNotificationsState) {
        selectAllNotificationsState = state

        selectAllNotificationsStateSubject.onNext(state)
    }

    /**
     * Works with elapsed time from now. At 45 minutes `toHours` gives 0, so the minutes string
     * gets 45. At 3 hours on the same day it gives "HH:mm"; from an earlier day it gives the "MMM
     * dd, yyyy" date.
     */
    private fun notificationTimeToReadableFormat(notificationTimeMlsc: Long): String {
        val timeDiff = System.currentTimeMillis() - notificationTimeMlsc
        val hoursDiff = TimeUnit.MILLISECONDS.toHours(timeDiff)

        return if (hoursDiff < 1) {
            context.getString(
                R.string.blocked_list_mins_ago,
                TimeUnit.MILLISECONDS.toMinutes(timeDiff)
            )
        } else {
            if (DateUtils.isToday(notificationTimeMlsc)) {
                notificationTimeMlsc.toReadableFormat("HH:mm")
            } else {
                notificationTimeMlsc.toReadableFormat("MMM dd, yyyy")
            }
        }
    }

    /**
     * Only neighbouring notifications are compared, so the input order decides the grouping.
     * Monday 10:00, Monday 09:00, Sunday 20:00 becomes Divider(Mon), Item, Item, Divider(Sun),
     * Item. A null package name or title becomes an empty string.
     */
    private fun mapNotificationWithDividers(items: List<Notification>): List<NotificationData> {
        if (items.isEmpty()) return listOf()

        val list = mutableListOf<NotificationData>()

        list.add(
            NotificationData.Divider(
                readableDate = items.first().postedTimeMillis.toReadableFormat(
                    "EEE, dd MMMM",
                )
            )
        )

        for (i in 0 until items.size) {
            val previousItem = items.getOrNull(i - 1)
            val item = items[i]

            if (previousItem == null) {
                list.add(
                    NotificationData.Item(
                        id = item.id,
                        applicationName = context.getAppNameByPackage(item.packageName ?: ""),
                        packageName = item.packageName ?: "",
                        title = item.title ?: "",
                        timeSinceNotificationPosted = notificationTimeToReadableFormat(
                            item.postedTimeMillis,
                        ),
                        postedTimeMillis = item.postedTimeMillis,
                    )
                )
            } else {
                if (!areDatesFromSameDay(
                        item.postedTimeMillis,
                        previousItem.postedTimeMillis
                    )
                ) {
                    list.add(
                        NotificationData.Divider(
                            readableDate = item.postedTimeMillis.toReadableFormat(
                                "EEE, dd MMMM",
                            )
                        )
                    )
                }

                list.add(
                    NotificationData.Item(
                        id = item.id,
                        applicationName = context.getAppNameByPackage(item.packageName ?: ""),
                        packageName = item.packageName ?: "",
                        title = item.title ?: "",
                        timeSinceNotificationPosted = notificationTimeToReadableFormat(
                            item.postedTimeMillis,
                        ),
                        postedTimeMillis = item.postedTimeMillis
                    )
                )
            }
        }

        return list
    }
}
