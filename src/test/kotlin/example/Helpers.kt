/*
 * Helpers shared by the billing tests: awaitValue polls while draining the Robolectric main
 * looper, and RecordingListener turns each billing callback into one text line. A test therefore
 * reads outcomes in order, one awaitValue per callback.
 */
package example

import android.os.Looper
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResult
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the supplier gives a value, for at most five seconds.
 */
fun <T> awaitValue(supplier: () -> T?): T {
    // 250 rounds of 20 ms make the five seconds; time spent idling and in the supplier adds to
    // that.
    repeat(250) {
        // Idling runs whatever was posted to the paused main looper, which is how main-thread
        // callbacks reach the supplier.
        shadowOf(Looper.getMainLooper()).idle()
        supplier()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("no result within five seconds")
}

/**
 * Puts a line for each billing result in the queue.
 */
class RecordingListener(private val results: LinkedBlockingQueue<String>) : MRGSBilling.MRGSBillingListener {
    override fun onProductsLoaded(products: List<MRGSBillingProduct>) {
        // Pairs are sku:type joined by comma and space, as in loaded gems:cons, vip:subs.
        results.add("loaded ${products.joinToString { "${it.sku}:${it.type}" }}")
    }

    override fun onPurchaseSucceeded(product: MRGSBillingProduct, transaction: Transaction, validationResult: ValidationResult) {
        results.add("succeeded ${product.sku}")
    }

    override fun onPurchaseFailed(product: MRGSBillingProduct, transaction: Transaction?, error: MRGSBillingError) {
        results.add("failed ${product.sku} ${error.errorCode}")
    }

    override fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: Transaction?) {
        results.add("canceled ${product.sku}")
    }

    override fun onPurchasesRestored(transactions: List<Transaction>) {
        results.add("restored ${transactions.size}")
    }
}
