/*
 * Subclassing TypeToken gives the Stripe plans deserializer the SubscriptionPlansResponse type it
 * hands to Gson.
 */
package com.app.adTranquilityPro.subscriptions.api

import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionPlansResponse
import com.google.gson.reflect.TypeToken

class ActiveStripeSubscriptionPlanTypeToken: TypeToken<SubscriptionPlansResponse>()
