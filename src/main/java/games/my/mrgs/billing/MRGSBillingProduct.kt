/*
 * A product as billing sees it: a sku and a type string.
 */
package games.my.mrgs.billing

interface MRGSBillingProduct {
    val sku: String

    /**
     * "cons", "noncons" or "subs".
     */
    val type: String
}

/**
 * type defaults to "", which is not "subs", so the details loader queries such a product as
 * in-app.
 */
class BillingProduct @JvmOverloads constructor(override val sku: String, override val type: String = "") : MRGSBillingProduct
