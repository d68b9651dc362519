/*
 * Tests BlockLogViewModel on real NotificationsInteractor, NotificationsRepository and
 * NotificationsConverter objects, backed by a fake DAO that returns fixed rows and records each
 * batch of ids it is asked to delete. It checks where date dividers go and how select-all,
 * deselecting one entry and deleting in batches change the selection state.
 */
package com.app.adTranquilityPro.notificationblocker.ui.list

import com.app.adTranquilityPro.notificationblocker.db.NotificationEntity
import com.app.adTranquilityPro.notificationblocker.db.NotificationsDao
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsConverter
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.notificationblocker.repository.NotificationsRepository
import com.app.adTranquilityPro.notificationblocker.ui.list.data.NotificationData
import com.app.adTranquilityPro.notificationblocker.ui.list.data.SelectAllNotificationsState
import com.app.adTranquilityPro.notificationblocker.ui.list.data.SelectMode
import io.reactivex.Completable
import io.reactivex.Flowable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BlockLogViewModelTest {

    /** A block log table with fixed rows that records each batch of ids deleted. */
    private class FakeDao(private val rows: List<NotificationEntity>) : NotificationsDao {
        val deletedBatches = mutableListOf<List<Long>>()
        /**
         * Emits the fixed rows once; the view model builds its list from them.
         */
        override fun getAllNotifications(): Flowable<List<NotificationEntity>> = Flowable.just(rows)
        /**
         * Records the ids when the Completable runs, not when it is created.
         */
        override fun deleteNotificationsByIds(ids: List<Long>): Completable =
            Completable.fromAction { deletedBatches.add(ids) }
        /**
         * The members this view model does not call fail if reached.
         */
        override fun addNotification(notificationEntity: NotificationEntity) = error("unused")
        override fun deleteNotifications(notifications: List<NotificationEntity>) = error("unused")
        override fun deleteLastRow() = error("unused")
        override fun getNotificationById(id: Long) = error("unused")
        override fun getBlockedNotificationsCount() = error("unused")
        override fun deleteNotificationById(id: Long) = error("unused")
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * The middle argument is resolved from Koin by its inferred parameter type.
     */
    private fun viewModel(dao: FakeDao) = BlockLogViewModel(
        NotificationsInteractor(NotificationsRepository(dao, NotificationsConverter())),
        KoinContextHandler.get().get(),
        RuntimeEnvironment.getApplication()
    )

    /**
     * All rows share one package and differ only by id, title and time.
     */
    private fun row(id: Long, time: Long) = NotificationEntity(id, "com.shop.app", "Sale $id", time)

    @Test
    fun putsADividerWhereNeighboursChangeDay() {
        val dayA = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)
        val dayB = dayA + TimeUnit.DAYS.toMillis(1)
        // Days A, A, B, A give dividers before rows 1, 3 and 4. Row 4 gets a new divider even
        // though day A appeared earlier, so a divider goes in wherever two neighbours differ in
        // day rather than once per day.
        val list = viewModel(FakeDao(listOf(row(1, dayA), row(2, dayA), row(3, dayB), row(4, dayA))))
            .listenToNotifications().blockingFirst()
        assertEquals(
            listOf("D", 1L, 2L, "D", 3L, "D", 4L),
            list.map { if (it is NotificationData.Item) it.id else "D" }
        )
    }

    @Test
    fun selectAllDeselectAndDeleteInBatches() {
        val now = System.currentTimeMillis()
        val dao = FakeDao((1L..2500L).map { row(it, now) })
        val viewModel = viewModel(dao)
        // Waits for the list to load so select-all has all 2500 ids to pick from.
        viewModel.listenToNotifications().blockingFirst()

        viewModel.editNotifications()
        viewModel.selectAllNotifications()
        assertEquals(SelectAllNotificationsState.VisibleSelected, viewModel.listenToSelectAllNotificationsState().blockingFirst())
        assertEquals(2500, viewModel.listenToSelectMode().blockingFirst().notificationsIds.size)

        // Deselecting one clears select-all.
        viewModel.selectNotification(7L)
        assertEquals(SelectAllNotificationsState.VisibleNotSelected, viewModel.listenToSelectAllNotificationsState().blockingFirst())
        assertEquals(false, viewModel.listenToSelectMode().blockingFirst().containsNotificationId(7L))

        viewModel.deleteNotifications().blockingAwait()
        // 2499 ids are split into batches of at most 999: 999 + 999 + 501. Sorting keeps the check
        // independent of batch order.
        assertEquals(listOf(501, 999, 999), dao.deletedBatches.map { it.size }.sorted())
        // The union is all ids except 7. Since the batch sizes add up to 2499, the same number as
        // this set, no id is deleted twice.
        assertEquals((1L..2500L).toSet() - 7L, dao.deletedBatches.flatten().toSet())
        // After the delete, selection mode is turned off.
        assertEquals(SelectMode.Disabled, viewModel.listenToSelectMode().blockingFirst())
    }
}
