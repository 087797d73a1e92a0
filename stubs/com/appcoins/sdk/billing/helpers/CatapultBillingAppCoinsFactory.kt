// Stand-in for the store's client factory: builds the local store's client.
package com.appcoins.sdk.billing.helpers

import android.content.Context
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.PurchasesUpdatedListener

object CatapultBillingAppCoinsFactory {
    /**
     * Context and key are ignored here; the store's factory uses the key to verify purchase
     * signatures.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun BuildAppcoinsBilling(context: Context, base64PublicKey: String, listener: PurchasesUpdatedListener): AppcoinsBillingClient {
        return AppcoinsBillingClient(listener)
    }
}
