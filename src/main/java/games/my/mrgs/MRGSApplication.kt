/*
 * Holds the app that MRGService.init sets; before that, getInstance throws IllegalStateException.
 */
package games.my.mrgs

abstract class MRGSApplication {
    abstract val appId: String

    companion object {
        @Volatile
        internal var current: MRGSApplication? = null

        @JvmStatic
        fun getInstance(): MRGSApplication = checkNotNull(current) { "MRGService.init was not called" }
    }
}
