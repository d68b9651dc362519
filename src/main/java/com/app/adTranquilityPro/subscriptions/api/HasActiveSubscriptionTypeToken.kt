/*
 * Subclassing TypeToken gives the subscription-check deserializer the
 * VerifyEmailSubscriptionResponse type it passes to Gson.
 */
package com.app.adTranquilityPro.subscriptions.api

import com.app.adTranquilityPro.subscriptions.api.response.VerifyEmailSubscriptionResponse
import com.google.gson.reflect.TypeToken

class HasActiveSubscriptionTypeToken: TypeToken<VerifyEmailSubscriptionResponse>()
