/*
 * Loads product details and purchases from the store client and hands them to callbacks.
 * SkuDetailsLoader queries both sku types and passes a single combined list to its callback.
 * SkuDetailsCallback turns that list into products for CatappultBilling, and PurchaseHistoryLoader
 * works the same way for purchases.
 */
package games.my.mrgs.billing.catappult.internal

import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.SkuDetails
import com.appcoins.sdk.billing.types.SkuType
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.utils.optional.Consumer

/**
 * Queries the store for the items' details: subscriptions as subs, the others as in-app items.
 */
internal class SkuDetailsLoader(private val billingClient: AppcoinsBillingClient, private val items: Set<*>) {
    /**
     * Set this before load; while it is null, load still queries, but the result is dropped.
     */
    var callback: Consumer<List<SkuDetails>>? = null

    fun load() {
        // Items that aren't products are skipped. E.g. a:cons and b:subs give inapp [a] and subs
        // [b].
        val (subs, inapp) = items.filterIsInstance<MRGSBillingProduct>().partition { it.type == "subs" }
        // Both queries run on the calling thread, one after the other; in-app details come first
        // in the combined list.
        val details = billingClient.querySkuDetails(SkuType.inapp.toString(), inapp.map { it.sku }) +
            billingClient.querySkuDetails(SkuType.subs.toString(), subs.map { it.sku })
        callback?.accept(details)
    }
}

/**
 * Turns the details into products of the requested items' types.
 */
internal class SkuDetailsCallback(private val billing: CatappultBilling, private val items: Set<*>) : Consumer<List<SkuDetails>> {
    override fun accept(value: List<SkuDetails>) {
        // With duplicate skus the last item's type wins. getValue throws NoSuchElementException
        // for a returned sku that no requested product has.
        val types = items.filterIsInstance<MRGSBillingProduct>().associate { it.sku to it.type }
        billing.onProductsLoaded(value.map { CatappultProduct(it, types.getValue(it.sku)) })
    }
}

/**
 * Queries the store for the purchases of each sku type.
 */
internal class PurchaseHistoryLoader(private val billingClient: AppcoinsBillingClient, private val skuTypes: List<String>) {
    var callback: Consumer<List<com.appcoins.sdk.billing.Purchase>>? = null

    fun load() {
        // Concatenates the purchases of each type, in the order the types were given.
        callback?.accept(skuTypes.flatMap { billingClient.queryPurchases(it) })
    }
}
