/*
 * A singleton whose country is read from the default locale on every access, so it follows locale
 * changes.
 */
package games.my.mrgs

import java.util.Locale

class MRGSDevice private constructor() {
    val country: String
        get() = Locale.getDefault().country

    companion object {
        private val device = MRGSDevice()

        @JvmStatic
        fun getInstance(): MRGSDevice = device
    }
}
