/*
 * A store purchase as billing reports it, and the server's verdict on it.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

interface Transaction {
    val transactionId: String
}

/**
 * The payments server's answer to a validation request.
 */
class ValidationResult(val answer: JSONObject) {
    /**
     * False unless the answer's valid field is true; a missing field reads as false.
     */
    val isValid: Boolean
        get() = answer.optBoolean("valid")
}
