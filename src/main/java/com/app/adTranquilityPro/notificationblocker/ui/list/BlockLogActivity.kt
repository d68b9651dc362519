/*
 * The screen draws what BlockLogViewModel publishes and sends it every user action. onCreate sets
 * up the list and the buttons, then subscribes to five view-model streams. Each stream is observed
 * on the main thread and disposed through AutoDispose when the activity reaches the matching end
 * of its lifecycle. Edit, select all, delete and item taps only call the view model. The results
 * come back through the streams as new list data, menu state, select mode, select-all state and
 * top date. The latest menu state is cached in blockLogMenuState so that Back can tell whether
 * delete mode is on.
 */
package com.app.adTranquilityPro.notificationblocker.ui.list

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import autodispose2.AutoDispose.autoDisposable as autoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider.from
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.ui.BaseActivity
import com.app.adTranquilityPro.notificationblocker.ui.list.data.BlockLogMenuState
import com.app.adTranquilityPro.notificationblocker.ui.list.data.SelectAllNotificationsState
import com.app.adTranquilityPro.notificationblocker.ui.list.data.TopDateIndicatorState
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * The block log: blocked notifications by day. Edit enters delete mode, where tapping items
 * selects them, select all selects every item and delete removes the selection.
 */
class BlockLogActivity : BaseActivity() {

    /**
     * Koin supplies the view model lazily, on first access in onCreate.
     */
    private val viewModel: BlockLogViewModel by viewModel()
    /**
     * The adapter's data and mode are set only from the view-model streams.
     */
    private val adapter = BlockedNotificationsAdapter()
    /**
     * Stays None until the menu-state stream first emits, so a Back press before that closes the
     * screen.
     */
    private var blockLogMenuState: BlockLogMenuState = BlockLogMenuState.None

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block_log)
        initList()
        initListeners()
        listenToNotifications()
        listenToBlockLogMenuState()
        listenToSelectMode()
        listenToSelectAllNotificationsState()
        listenToTopDateIndicatorState()
    }

    override fun onBackPressed() {
        // Back leaves delete mode first, then the screen.
        if (blockLogMenuState is BlockLogMenuState.DeleteMode) {
            viewModel.resetStates()
        } else {
            super.onBackPressed()
        }
    }

    private fun initList() {
        val layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // A tap passes only the item's id to the view model, which decides what selecting it
        // means.
        adapter.onItemClick = { item -> viewModel.selectNotification(item.id) }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // This returns NO_POSITION when no row is visible, for example while the list is
                // empty, and then the top date is left as it is.
                val position = layoutManager.findFirstVisibleItemPosition()
                if (position == RecyclerView.NO_POSITION) return
                // A divider at the top shows its own date; an item shows the date of its day.
                if (adapter.getItemViewType(position) == BlockedNotificationsAdapter.TYPE_DIVIDER) {
                    viewModel.updateTopDateIndicatorForCurrentPosition(position)
                } else {
                    viewModel.updateTopDateIndicatorForPreviousPosition(position)
                }
            }
        })
    }

    private fun initListeners() {
        findViewById<TextView>(R.id.editButton).setOnClickListener {
            viewModel.editNotifications()
        }
        findViewById<View>(R.id.selectAllView).setOnClickListener {
            viewModel.selectAllNotifications()
        }
        findViewById<TextView>(R.id.deleteButton).setOnClickListener {
            // The delete runs on the io scheduler, and errors are only logged. On success nothing
            // happens here, because the list is redrawn only through the notifications stream.
            viewModel.deleteNotifications()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(autoDispose<Any>(from(this)))
                .subscribe({}, Timber::e)
        }
    }

    private fun listenToNotifications() {
        // This is the only subscription moved to the io scheduler. Each emission replaces the
        // adapter's whole list and redraws every row. The empty text shows exactly when the list
        // has no rows.
        viewModel.listenToNotifications()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { notifications ->
                    adapter.notifications = notifications
                    adapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.emptyTextView).isVisible = notifications.isEmpty()
                },
                Timber::e
            )
    }

    private fun listenToBlockLogMenuState() {
        // Without subscribeOn, this and the streams below are subscribed on the main thread.
        viewModel.listenToBlockLogMenuState()
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { state ->
                    blockLogMenuState = state
                    // Edit shows only in EditMode and delete only in DeleteMode, so None hides
                    // both.
                    findViewById<TextView>(R.id.editButton).isVisible =
                        state is BlockLogMenuState.EditMode
                    findViewById<TextView>(R.id.deleteButton).isVisible =
                        state is BlockLogMenuState.DeleteMode
                },
                Timber::e
            )
    }

    private fun listenToSelectMode() {
        // Each emission replaces the adapter's mode, which holds whether selection is on and the
        // selected ids.
        viewModel.listenToSelectMode()
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe({ mode -> adapter.mode = mode }, Timber::e)
    }

    private fun listenToSelectAllNotificationsState() {
        viewModel.listenToSelectAllNotificationsState()
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { state ->
                    findViewById<View>(R.id.selectAllView).isVisible =
                        state !is SelectAllNotificationsState.NotVisible
                    // The icon is checked only for VisibleSelected. It is still updated for
                    // NotVisible, while the whole view is hidden.
                    findViewById<ImageView>(R.id.selectAllImageView).setImageResource(
                        if (state is SelectAllNotificationsState.VisibleSelected) {
                            R.drawable.ic_radio_button_checked
                        } else {
                            R.drawable.ic_radio_button_unchecked
                        }
                    )
                },
                Timber::e
            )
    }

    private fun listenToTopDateIndicatorState() {
        viewModel.listenToTopDateIndicatorState()
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { state ->
                    val topDateTextView = findViewById<TextView>(R.id.topDateTextView)
                    topDateTextView.isVisible = state is TopDateIndicatorState.Visible
                    if (state is TopDateIndicatorState.Visible) {
                        // The text changes only for Visible. A hidden indicator keeps its last
                        // date.
                        topDateTextView.text = state.readableDate
                    }
                },
                Timber::e
            )
    }
}
