/*
 * The base of every store billing. Subclasses check availability, load products, launch and
 * consume purchases, and build the validation request. This class keeps loaded products by sku and
 * validates a purchase with the server before handing it to consumePurchase. It relays each
 * outcome to the listener on the calling thread.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.internal.api.HttpRequest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * What every store's billing shares: loaded products, validation with the payments server, and
 * reporting to the listener.
 */
abstract class BaseBilling(val name: String) : MRGSBilling() {
    val payloadStorage = PayloadStorage()

    /**
     * Keyed by sku, so reloading a sku replaces its entry; a concurrent map lets callbacks on
     * other threads write while findProduct reads.
     */
    private val products = ConcurrentHashMap<String, MRGSBillingProduct>()

    abstract fun isBillingAvailable(context: Context): Boolean

    abstract fun isBillingAvailable(context: Context, availableCallback: MRGSBillingAvailableCallback?)

    abstract fun loadProducts(skuList: Set<*>)

    abstract fun restorePurchases()

    abstract fun purchaseProduct(activity: Activity, request: PurchaseRequest)

    abstract fun consumePurchase(product: MRGSBillingProduct, transaction: Transaction, validationResult: ValidationResult)

    abstract fun createValidationRequest(product: MRGSBillingProduct, transaction: Transaction): HttpRequest

    /**
     * Null for a sku that was never loaded.
     */
    fun findProduct(productId: String): MRGSBillingProduct? = products[productId]

    fun onProductsLoaded(products: List<MRGSBillingProduct>) {
        // Stores the products before notifying, so the listener can already find them through
        // findProduct.
        products.forEach { this.products[it.sku] = it }
        listener?.onProductsLoaded(products)
    }

    /**
     * Sends the validation request on the calling thread; a valid answer goes on to the consume.
     */
    fun validatePurchase(product: MRGSBillingProduct, transaction: Transaction) {
        // Runs the request and parses the answer on this thread. Any exception, whether from the
        // subclass, the connection or a non-JSON answer, is logged and yields null.
        val result = try {
            ValidationResult(JSONObject(createValidationRequest(product, transaction).execute()))
        } catch (e: Exception) {
            MRGSLog.error("MRGSBilling $name validation failed: ${e.message}", e)
            null
        }
        // Only an answer whose valid field is true goes on to consume. A false or missing field,
        // or a failed request, becomes VALIDATION_FAILED and is passed on with whatever answer
        // there was.
        if (result != null && result.isValid) {
            consumePurchase(product, transaction, result)
        } else {
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.VALIDATION_FAILED, "Purchase is not valid")
            onPurchaseFailed(error, product, transaction, result)
        }
    }

    /**
     * Reports success to the listener.
     */
    fun onPurchaseConsumed(product: MRGSBillingProduct, transaction: Transaction, validationResult: ValidationResult) {
        listener?.onPurchaseSucceeded(product, transaction, validationResult)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onPurchaseFailed(error: MRGSBillingError, product: MRGSBillingProduct, transaction: Transaction?, validationResult: ValidationResult?) {
        // Logged even when no listener is set.
        MRGSLog.d("MRGSBilling $name purchase of ${product.sku} failed: $error")
        // The listener receives the arguments in its own order: product, transaction, error.
        listener?.onPurchaseFailed(product, transaction, error)
    }

    fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: Transaction?) {
        listener?.onPurchaseCanceled(product, transaction)
    }

    fun onPurchasesRestored(transactions: List<Transaction>) {
        listener?.onPurchasesRestored(transactions)
    }
}
