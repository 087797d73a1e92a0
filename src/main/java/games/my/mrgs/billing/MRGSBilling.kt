/*
 * The public billing surface: a callback that reports whether billing is available, and a listener
 * that receives loaded products, purchase outcomes and restored transactions.
 */
package games.my.mrgs.billing

import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResult

abstract class MRGSBilling {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface MRGSBillingAvailableCallback {
        fun onAvailable(isAvailable: Boolean)
    }

    /**
     * Receives the results of the billing's calls, on the thread that produced them.
     */
    interface MRGSBillingListener {
        fun onProductsLoaded(products: List<MRGSBillingProduct>)

        fun onPurchaseSucceeded(product: MRGSBillingProduct, transaction: Transaction, validationResult: ValidationResult)

        fun onPurchaseFailed(product: MRGSBillingProduct, transaction: Transaction?, error: MRGSBillingError)

        fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: Transaction?)

        fun onPurchasesRestored(transactions: List<Transaction>)
    }

    /**
     * Volatile, so a listener set on one thread is seen by the thread that reports results. While
     * it is null, reports are dropped, since BaseBilling calls it through ?.
     */
    @Volatile
    var listener: MRGSBillingListener? = null
}
