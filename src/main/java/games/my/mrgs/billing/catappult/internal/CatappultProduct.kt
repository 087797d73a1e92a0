/*
 * Adapters that present the store SDK's details and purchases through the billing's product and
 * transaction interfaces.
 */
package games.my.mrgs.billing.catappult.internal

import com.appcoins.sdk.billing.Purchase
import com.appcoins.sdk.billing.SkuDetails
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.Transaction

/**
 * type comes from the requested item, since details returned by the store are matched back to it
 * by sku.
 */
internal class CatappultProduct(val skuDetails: SkuDetails, override val type: String) : MRGSBillingProduct {
    override val sku: String
        get() = skuDetails.sku

    val description: String
        get() = skuDetails.description
}

/**
 * The order id serves as the transaction id.
 */
internal class PurchaseTransaction(val purchase: Purchase) : Transaction {
    override val transactionId: String
        get() = purchase.orderId
}
