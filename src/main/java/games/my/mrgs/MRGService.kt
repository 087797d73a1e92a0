/*
 * The SDK's entry point. init wires up the shared singletons, and getInstance returns the service
 * only after that.
 */
package games.my.mrgs

import android.app.Application
import android.content.Context
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils

abstract class MRGService {
    abstract val isAppActive: Boolean

    companion object {
        @Volatile
        private var current: MRGService? = null

        @JvmStatic
        fun getInstance(): MRGService = checkNotNull(current) { "MRGService.init was not called" }

        /**
         * Sets up the services with the app's id and the address of its server, such as
         * "https://host:port".
         */
        @JvmStatic
        fun init(context: Context, appId: String, serverAddress: String) {
            // Keeps the application context, so passing an activity holds no reference to it.
            val application = context.applicationContext as Application
            // Set first so that DeviceUtils can read the device id once init returns.
            DeviceUtils.context = application
            MRGSApplication.current = MRGSApplicationImpl(application, appId)
            // Assigned last; until this line runs, getInstance throws.
            current = MRGServiceImpl(application, serverAddress)
        }
    }
}
