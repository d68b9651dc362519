// Stand-in for androidx.room:room-rxjava2 (not served by the registry): the members that Room's
// generated DAO code calls for RxJava 2 return types (Single and Flowable queries).
package androidx.room

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

object RxRoom {
    private val NOTHING = Any()

    /** Runs the query on subscription; a query with no row fails with EmptyResultSetException. */
    @JvmStatic
    fun <T> createSingle(callable: Callable<T>): Single<T> = Single.create { emitter ->
        try {
            emitter.onSuccess(callable.call())
        } catch (e: EmptyResultSetException) {
            emitter.tryOnError(e)
        }
    }

    /** Runs the query on subscription and again each time one of the tables changes. */
    @JvmStatic
    fun <T> createFlowable(
        database: RoomDatabase,
        inTransaction: Boolean,
        tableNames: Array<String>,
        callable: Callable<T>
    ): Flowable<T> {
        val scheduler = Schedulers.from(
            if (inTransaction) database.transactionExecutor else database.queryExecutor
        )
        return Flowable.create<Any>({ emitter ->
            val observer = object : InvalidationTracker.Observer(tableNames) {
                override fun onInvalidated(tables: MutableSet<String>) {
                    if (!emitter.isCancelled) emitter.onNext(NOTHING)
                }
            }
            database.invalidationTracker.addObserver(observer)
            emitter.setDisposable(Disposables.fromAction {
                database.invalidationTracker.removeObserver(observer)
            })
            emitter.onNext(NOTHING)
        }, BackpressureStrategy.LATEST)
            .subscribeOn(scheduler)
            .unsubscribeOn(scheduler)
            .observeOn(scheduler)
            .flatMapMaybe { Maybe.fromCallable(callable) }
    }
}

class EmptyResultSetException(message: String) : RuntimeException(message)
