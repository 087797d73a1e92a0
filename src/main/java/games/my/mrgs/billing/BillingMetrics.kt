/*
 * Logs billing outcomes as debug lines, e.g. "BillingMetrics: consuming failed".
 */
package games.my.mrgs.billing

import games.my.mrgs.MRGSLog

object BillingMetrics {
    fun logPurchasedEvent() = log("purchased")

    fun logCanceledEvent() = log("canceled")

    fun logFailedEvent() = log("failed")

    fun logConsumingFailedEvent() = log("consuming failed")

    private fun log(event: String) {
        MRGSLog.d("BillingMetrics: $event")
    }
}
