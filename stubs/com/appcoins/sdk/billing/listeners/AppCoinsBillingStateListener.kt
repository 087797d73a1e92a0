// Stand-in for the store's connection listener.
package com.appcoins.sdk.billing.listeners

interface AppCoinsBillingStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}
