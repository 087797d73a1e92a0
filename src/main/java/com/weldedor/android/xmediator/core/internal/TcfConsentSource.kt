/*
 * Vendor consent read from a TCF consent string.
 */
package com.weldedor.android.xmediator.core.internal

internal interface TcfConsentSource {
    /**
     * The test expects true or false per vendor once a string is set, and null after
     * setConsentString(null).
     */
    fun hasVendorConsent(vendorId: Int): Boolean?

    fun setConsentString(consentString: String?)
}
