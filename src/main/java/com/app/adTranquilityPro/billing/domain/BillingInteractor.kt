/*
 * Sends subscription purchases to the backend for verification, together with device and install
 * details, and forwards cancellation requests. verifyPurchase gets the advertising ID and the
 * install referrer on an IO thread and pairs them through infoAndReferrerZipper. createRequest
 * then turns that pair into the request body for the BillingApi verify call. The cancel methods
 * each start one API call on the IO scheduler and only log failures. Verification depends on a
 * stored user email: without one, nothing is fetched or sent.
 */
package com.app.adTranquilityPro.billing.domain

import android.content.Context
import android.os.Build
import android.util.Base64
import com.android.billingclient.api.AccountIdentifiers
import com.android.billingclient.api.Purchase
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.billing.api.BillingApi
import com.app.adTranquilityPro.billing.api.request.CancelAndroidRequest
import com.app.adTranquilityPro.billing.api.request.CancelStripeRequest
import com.app.adTranquilityPro.billing.api.request.PurchaseObject
import com.app.adTranquilityPro.billing.api.request.VerifyPurchaseRequest
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.nio.charset.Charset
import java.util.Locale

class BillingInteractor(
    private val api: BillingApi,
    private val appDataRepository: AppDataRepository,
    private val context: Context
) {

    private val infoAndReferrerZipper =
        BiFunction<AdvertisingIdClient.Info, ReferrerDetails?, Pair<AdvertisingIdClient.Info, ReferrerDetails?>> { t1, t2 ->
            Pair(
                t1,
                t2
            )
        }

    /**
     * Decodes Base64 text with the default flags into a UTF-8 string, so "YWJj" becomes "abc".
     * Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    fun String.decode(): String {
        return String(Base64.decode(this, Base64.DEFAULT), Charset.forName("UTF-8"))
    }

    /**
     * Fire-and-forget: the subscription is not returned, so callers cannot wait for it or dispose
     * it. Success is ignored and errors only reach the log.
     */
    fun cancelStripe(data: CancelStripeRequest) {
        api.cancelStripeSub(data)
            .subscribeOn(Schedulers.io())
            .subscribe({}) { t ->
                Timber.e(t)
            }
    }

    /**
     * onComplete runs on the main thread, and only after the API call succeeds. On error it is
     * never called and the failure is just logged.
     */
    fun cancelAndroid(request: CancelAndroidRequest, onComplete: () -> Unit) {
        api.cancelAndroidSub(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onComplete) { t ->
                Timber.e(t)
            }
    }

    fun verifyPurchase(
        purchases: List<Purchase>,
        isTrial: Boolean,
        offerId: String,
        subscriptionId: String,
        accountIdentifiers: AccountIdentifiers?
    ): Completable = if (appDataRepository.getUserEmail().isEmpty()) {
        // With no stored email there is no verification: the returned Completable finishes at once
        // without touching the network.
        Completable.complete()
    } else {
        // Both sources run on the IO scheduler, and the pair is handed over on the main thread
        // before the request is built. The account id from accountIdentifiers is Base64-decoded
        // and sent as the user email.
        Observable.zip(
            Observable.fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(context) }
                // Without Google Play services there is no advertising ID: reported as none (zeroed).
                .onErrorReturnItem(AdvertisingIdClient.Info(NO_ADVERTISING_ID, true)),
            referrerDetailsObservable(),
            infoAndReferrerZipper
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { (adc, referrer) ->
                api.verifyPurchase(
                    createRequest(
                        purchases,
                        adc,
                        referrer,
                        isTrial,
                        offerId,
                        subscriptionId,
                        accountIdentifiers?.obfuscatedAccountId!!.decode()
                    )
                )
            }
    }

    /**
     * Wraps the callback-based referrer client in an Observable that emits at most one item and
     * then completes. The connection starts only when something subscribes.
     */
    private fun referrerDetailsObservable(): Observable<ReferrerDetails?> = Observable.create { e ->
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        // Emits the referrer details (if any), completes the stream and closes the connection
        val referrerStateListener = { details: ReferrerDetails? ->
            details?.let { e.onNext(it) }
            e.onComplete()
            referrerClient.endConnection()
        }
        val stateListener = object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                referrerStateListener(
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // A failure while reading the referrer is treated like having no referrer,
                        // so null is passed on.
                        runCatching { referrerClient.installReferrer }.getOrNull()
                    } else {
                        null
                    }
                )
            }

            override fun onInstallReferrerServiceDisconnected() {
                // Skipped once the subscriber is gone, so no signal reaches a disposed emitter.
                if (!e.isDisposed) referrerStateListener(null)
            }
        }
        referrerClient.startConnection(stateListener)
    }

    private companion object {
        const val NO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"
    }

    private fun createRequest(
        purchases: List<Purchase>,
        advertisingIdInfo: AdvertisingIdClient.Info,
        referrerDetails: ReferrerDetails?,
        isTrial: Boolean,
        offerId: String,
        subscriptionId: String,
        email: String
    ): VerifyPurchaseRequest{
        val deviceId = advertisingIdInfo.id!!
        // The limit-ad-tracking flag is sent as a string: "1" when enabled, "0" otherwise. The
        // fallback info from verifyPurchase sets it to true, so that case sends "1".
        val LAT = if (advertisingIdInfo.isLimitAdTrackingEnabled) "1" else "0"
        val OSE = Build.VERSION.SDK_INT.toString()
        // displayCountry is the localized country name; with a default locale of en_US it is
        // "United States", while LOCALE below gives "en_US".
        val country = Locale.getDefault().displayCountry
        val OSEV = Build.VERSION.RELEASE
        val OV = Build.ID
        val LOCALE = Locale.getDefault().toString()
        val DM = Build.MODEL
        // All three referrer fields stay null when no referrer details were obtained.
        val REFERRER = referrerDetails?.installReferrer
        val REFERRER_CLICK_TIMESTAMP_SECONDS = referrerDetails?.referrerClickTimestampSeconds
        val INSTALL_BEGIN_TIMESTAMP_SECONDS = referrerDetails?.installBeginTimestampSeconds
        val USER_EMAIL = email
        val TA = "1.7.1.204"
        // Only the first product id of each purchase is sent, paired with that purchase's token.
        val vpd = purchases.map { PurchaseObject(it.products[0], it.purchaseToken) }
        return VerifyPurchaseRequest(
            deviceId = deviceId,
            LAT = LAT,
            OSE = OSE,
            TA = TA,
            country = country,
            OSEV = OSEV,
            OV = OV,
            LOCALE = LOCALE,
            DM = DM,
            REFERRER = REFERRER,
            REFERRER_CLICK_TIMESTAMP_SECONDS = REFERRER_CLICK_TIMESTAMP_SECONDS,
            INSTALL_BEGIN_TIMESTAMP_SECONDS = INSTALL_BEGIN_TIMESTAMP_SECONDS,
            USER_EMAIL = USER_EMAIL,
            purchases = vpd
        )
    }
}
