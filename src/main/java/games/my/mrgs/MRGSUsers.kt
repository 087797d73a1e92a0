/*
 * Holds the logged-in user's id in one shared instance.
 */
package games.my.mrgs

import java.util.Optional

class MRGSUsers private constructor() {
    /**
     * Set by the caller once a user has logged in.
     */
    @Volatile
    var currentUserId: String? = null

    /**
     * Wraps the id in an Optional that is empty while no user is set; PurchaseRequest reads it
     * that way.
     */
    val currentUserIdOptional: Optional<String>
        get() = Optional.ofNullable(currentUserId)

    companion object {
        private val users = MRGSUsers()

        @JvmStatic
        fun getInstance(): MRGSUsers = users
    }
}
