/*
 * A Runnable that reports a store failure when run, on whatever thread runs it.
 */
package games.my.mrgs.billing.catappult.internal

import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBillingError

/**
 * Reports an OK purchase update that came without purchases as a failed purchase.
 */
internal class PurchaseFailureTask(private val billing: CatappultBilling, private val responseCode: Int) : Runnable {
    override fun run() {
        val error = MRGSBillingError.CatappultError(responseCode, "Purchases updated without purchases")
        // No product or transaction is known here, so the report carries a product with sku
        // "unknown", and null for both the transaction and the validation result.
        billing.onPurchaseFailed(error, BillingProduct("unknown"), null, null)
    }
}
