// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that
// cannot run here: only the members the app calls. Products come from res/raw/billing_products.json;
// every purchase answers unpaid (USER_CANCELED) unless a test calls BillingStandIn.setNextPurchasePaid().
package com.android.billingclient.api

class BillingFlowParams private constructor(
    internal val obfuscatedAccountId: String?,
    internal val productDetailsParamsList: List<ProductDetailsParams>,
    internal val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {

    class Builder internal constructor() {
        private var obfuscatedAccountId: String? = null
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null

        fun setObfuscatedAccountId(obfuscatedAccountId: String): Builder =
            apply { this.obfuscatedAccountId = obfuscatedAccountId }

        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>): Builder =
            apply { this.productDetailsParamsList = productDetailsParamsList }

        fun setSubscriptionUpdateParams(subscriptionUpdateParams: SubscriptionUpdateParams): Builder =
            apply { this.subscriptionUpdateParams = subscriptionUpdateParams }

        fun build(): BillingFlowParams {
            require(productDetailsParamsList.isNotEmpty()) { "Details of the products must be provided." }
            return BillingFlowParams(obfuscatedAccountId, productDetailsParamsList, subscriptionUpdateParams)
        }
    }

    class ProductDetailsParams private constructor(
        internal val productDetails: ProductDetails,
        internal val offerToken: String,
    ) {

        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null

            fun setProductDetails(productDetails: ProductDetails): Builder =
                apply { this.productDetails = productDetails }

            fun setOfferToken(offerToken: String): Builder = apply { this.offerToken = offerToken }

            /**
             * Play Billing asks for the offer token only when the product has subscription offer
             * details, but this stub throws without one for every product, one-time products
             * included.
             */
            fun build(): ProductDetailsParams = ProductDetailsParams(
                requireNotNull(productDetails) { "ProductDetails is required for constructing ProductDetailsParams." },
                requireNotNull(offerToken) { "offerToken is required for constructing ProductDetailsParams for subscriptions." }
            )
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    /**
     * Replaces the purchase holding oldPurchaseToken. The replacement mode only decides when Play
     * charges the new plan, which the stand-in does not model.
     */
    class SubscriptionUpdateParams private constructor(
        internal val oldPurchaseToken: String?,
        internal val replacementMode: Int,
    ) {

        class Builder internal constructor() {
            private var oldPurchaseToken: String? = null
            private var replacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE

            fun setOldPurchaseToken(purchaseToken: String): Builder = apply { oldPurchaseToken = purchaseToken }

            fun setSubscriptionReplacementMode(subscriptionReplacementMode: Int): Builder =
                apply { replacementMode = subscriptionReplacementMode }

            fun setReplaceProrationMode(replaceProrationMode: Int): Builder =
                apply { replacementMode = replaceProrationMode }

            /**
             * Play Billing's build throws unless an old purchase token or an original external
             * transaction id was set, but this stub builds the params even when the old token is
             * still null.
             */
            fun build(): SubscriptionUpdateParams = SubscriptionUpdateParams(oldPurchaseToken, replacementMode)
        }

        object ReplacementMode {
            const val UNKNOWN_REPLACEMENT_MODE = 0
            const val WITHOUT_PRORATION = 3
            const val CHARGE_FULL_PRICE = 5
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
