/*
 * A purchase to launch: the product, the developer's payload and optional params.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSUsers
import games.my.mrgs.billing.MRGSBillingProduct
import org.json.JSONObject

/**
 * payload is built once, at construction. It records the user current at that moment, or an empty
 * id when no one is logged in.
 */
class PurchaseRequest @JvmOverloads constructor(
    val product: MRGSBillingProduct,
    val developerPayload: String,
    val params: Params = Params()
) {
    /**
     * Sent with the flow: the user who launched it and the developer payload.
     */
    val payload: String = JSONObject()
        .put("userId", MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
        .put("developerPayload", developerPayload)
        .toString()

    /**
     * promoCode defaults to null; getPromoCode exposes it to Java callers.
     */
    class Params @JvmOverloads constructor(private val promoCode: String? = null) {
        fun getPromoCode(): String? = promoCode
    }
}
