// Stand-in for the store's billing client, a billing service: a local store that answers unpaid.
// A launched flow ends without a purchase, nothing is owned and no update is available; only a
// test's own call to payNextFlow makes a flow end with a paid purchase.
package com.appcoins.sdk.billing

import android.app.Activity
import com.appcoins.sdk.billing.listeners.AppCoinsBillingStateListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

enum class ResponseCode(val value: Int) {
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8)
}

class SkuDetails(
    val itemType: String,
    val sku: String,
    val title: String,
    val description: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String
)

class Purchase(
    val orderId: String,
    val itemType: String,
    val sku: String,
    val token: String?,
    val purchaseTime: Long,
    val developerPayload: String?,
    val purchaseState: Int
)

class BillingFlowParams(
    val sku: String,
    val skuType: String,
    val orderReference: String?,
    val developerPayload: String?,
    val origin: String
)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String?)
}

class AppcoinsBillingClient internal constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    @Volatile
    var isReady = false
        private set

    /**
     * Fixed at false in this stub, whereas the store's client asks whether a newer version of the
     * app is available.
     */
    val isAppUpdateAvailable: Boolean
        get() = false

    /**
     * Setup answers at once on the caller's thread from the available flag, whereas the store's
     * client binds to the store's service and answers later.
     */
    fun startConnection(listener: AppCoinsBillingStateListener) {
        isReady = available
        listener.onBillingSetupFinished(if (available) ResponseCode.OK.value else ResponseCode.BILLING_UNAVAILABLE.value)
    }

    fun querySkuDetails(skuType: String, skus: List<String>): List<SkuDetails> {
        return catalogue.filter { it.itemType == skuType && it.sku in skus }
    }

    fun queryPurchases(skuType: String): List<Purchase> {
        return owned.filter { it.itemType == skuType }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (!isReady) {
            return ResponseCode.SERVICE_UNAVAILABLE.value
        }
        // The store's screen stays up for a moment before the flow ends.
        flows.schedule({ endFlow(params) }, 100, TimeUnit.MILLISECONDS)
        return ResponseCode.OK.value
    }

    private fun endFlow(params: BillingFlowParams) {
        if (paidSkus.remove(params.sku)) {
            val purchase = Purchase(
                UUID.randomUUID().toString(),
                params.skuType,
                params.sku,
                UUID.randomUUID().toString(),
                System.currentTimeMillis(),
                params.developerPayload,
                ResponseCode.OK.value
            )
            owned.add(purchase)
            purchasesUpdatedListener.onPurchasesUpdated(ResponseCode.OK.value, listOf(purchase))
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(ResponseCode.USER_CANCELED.value, emptyList())
        }
    }

    fun consumeAsync(token: String, listener: ConsumeResponseListener) {
        val consumed = owned.removeIf { it.token == token }
        listener.onConsumeResponse(if (consumed) ResponseCode.OK.value else ResponseCode.ITEM_NOT_OWNED.value, token)
    }

    companion object {
        /**
         * What the store sells; sku queries answer from it.
         */
        val catalogue: MutableList<SkuDetails> = CopyOnWriteArrayList()

        /**
         * False makes setup fail, as on a device without the store.
         */
        @Volatile
        var available = true

        private val owned = CopyOnWriteArrayList<Purchase>()
        private val paidSkus = ConcurrentHashMap.newKeySet<String>()
        private val flows = Executors.newSingleThreadScheduledExecutor()

        /**
         * For a test's own call only: the next flow for this sku ends with a paid purchase.
         */
        fun payNextFlow(sku: String) {
            paidSkus.add(sku)
        }
    }
}
