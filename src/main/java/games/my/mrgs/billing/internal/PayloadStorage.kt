/*
 * Remembers what each purchase flow was launched with, so that later steps can recover the user
 * and the promo code by sku.
 */
package games.my.mrgs.billing.internal

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The payload and promo code of the last flow launched for each sku.
 */
class PayloadStorage {
    private class Entry(val payload: String, val promoCode: String?)

    /**
     * Keyed by sku, so a new flow for the same sku replaces the earlier entry.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    @Suppress("UNUSED_PARAMETER")
    fun save(sku: String, developerPayload: String, payload: String, promoCode: String?) {
        entries[sku] = Entry(payload, promoCode)
    }

    /**
     * Null when no flow was saved for the sku, or when that flow had no promo code.
     */
    fun getPromoCode(sku: String): String? = entries[sku]?.promoCode

    /**
     * The user who launched the flow for this sku, or the given user when none is stored.
     */
    fun getUserId(sku: String, userId: String): String {
        // Parses the stored payload on every call. E.g. a payload with userId u1 returns u1, while
        // a payload without the field, or no entry at all, returns the argument.
        return entries[sku]?.let { JSONObject(it.payload).optString("userId", userId) } ?: userId
    }
}
