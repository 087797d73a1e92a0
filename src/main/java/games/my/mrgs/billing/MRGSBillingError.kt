/*
 * Billing errors as a code and a text.
 */
package games.my.mrgs.billing

open class MRGSBillingError(val errorCode: Int, val errorText: String) {

    /**
     * An error that the store's billing client reported.
     */
    class CatappultError(errorCode: Int, errorText: String) : MRGSBillingError(errorCode, errorText)

    /**
     * Prints the runtime class name, so a store error shows as CatappultError(code, text).
     */
    override fun toString(): String = "${javaClass.simpleName}($errorCode, $errorText)"

    companion object {
        /**
         * Codes raised by the SDK itself; store errors carry the store's response code instead.
         */
        const val UNKNOWN_PRODUCT = 1001
        const val VALIDATION_FAILED = 1002

        fun unknownProduct(productId: String): MRGSBillingError =
            MRGSBillingError(UNKNOWN_PRODUCT, "Unknown product: $productId")

        /**
         * Shares the class's name so calls read like the constructor; it returns an instance of an
         * anonymous subclass.
         */
        @Suppress("FunctionName")
        fun MRGSBillingError(errorCode: Int, errorText: String): MRGSBillingError =
            object : MRGSBillingError(errorCode, errorText) {}
    }
}
