package games.my.mrgs.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import games.my.mrgs.MRGService
import java.util.concurrent.atomic.AtomicInteger

/**
 * Endpoints built from the server address that init was given.
 */
internal class MRGSHost(private val serverAddress: String) {
    /**
     * Appends the payments path and the app id to the address, e.g. app id 42 gives
     * <address>/payments/catappult/42.
     */
    fun paymentsCatappult(appId: String): String = "$serverAddress/payments/catappult/$appId"
}

/**
 * The app is active while one of its activities is started.
 */
internal class MRGServiceImpl(application: Application, serverAddress: String) : MRGService() {
    val host = MRGSHost(serverAddress)

    /**
     * Atomic, because the getter may be read off the main thread while the callbacks update it.
     */
    private val startedActivities = AtomicInteger()

    override val isAppActive: Boolean
        get() = startedActivities.get() > 0

    /**
     * Registered in the constructor, so activities already started before init are never counted.
     */
    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities.incrementAndGet()
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities.decrementAndGet()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
