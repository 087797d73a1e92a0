/*
 * Holds a decoded TCF consent string and answers per-vendor consent checks from it.
 * setConsentString replaces or clears the stored value, and hasVendorConsent reads it, returning
 * null when nothing is stored.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.utils.logging.Category
import com.etermax.xmediator.core.utils.logging.XMediatorLogger
import com.iabtcf.decoder.TCString
import com.iabtcf.exceptions.TCStringDecodeException

internal class TcfConsentStore : TcfConsentSource {

    private var tcString: TCString? = null

    /**
     * Decode errors can still surface when the vendor consent field is read. They are caught here,
     * logged and reported as null, the same as having no string.
     */
    override fun hasVendorConsent(vendorId: Int): Boolean? {
        return try {
            tcString?.vendorConsent?.contains(vendorId)
        } catch (e: TCStringDecodeException) {
            XMediatorLogger.error(Category.consent, VendorConsentErrorMessage(e))
            null
        }
    }

    override fun setConsentString(consentString: String?) {
        if (consentString == null) {
            this.tcString = null
            return
        }

        // If decoding fails, the error is logged and the previously stored value is kept.
        try {
            this.tcString = TCString.decode(consentString)
        } catch (t: Throwable) {
            XMediatorLogger.error(Category.consent, ConsentDecodeErrorMessage(t, consentString))
        }
    }

    private class VendorConsentErrorMessage(private val e: TCStringDecodeException) : () -> String {
        override fun invoke(): String {
            return "Error getting vendor id consent status ${e.message}"
        }
    }

    private class ConsentDecodeErrorMessage(private val e: Throwable, private val consent: String) : () -> String {
        override fun invoke(): String {
            return "Error decoding TCF consent with error ${e.message} and consent $consent"
        }

    }
}
