/*
 * Runs the ad mediation and billing code once each under Robolectric and prints what comes back,
 * with no assertions. An interstitial load goes through BufferedAdLoader with two StubAdNetworks.
 * SoftwareInfoProvider is then read at every level, before and after close, and TcfConsentStore is
 * fed a valid, an invalid and a null string. Last, CatappultBilling runs against a local
 * PaymentsServer and the stub store client. Every result lands in one queue and each awaitValue
 * takes one line, so the steps must run in this order.
 */
package example

import android.app.Activity
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.SkuDetails
import com.etermax.xmediator.core.api.entities.CustomProperties
import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import com.iabtcf.encoder.TCStringEncoder
import com.weldedor.android.xmediator.core.internal.AdInstance
import com.weldedor.android.xmediator.core.internal.AdLifecycleFactory
import com.weldedor.android.xmediator.core.internal.AdOpportunityTracker
import com.weldedor.android.xmediator.core.internal.BidFactory
import com.weldedor.android.xmediator.core.internal.BufferedAdLoader
import com.weldedor.android.xmediator.core.internal.CoroutineDispatchers
import com.weldedor.android.xmediator.core.internal.InfoLevel
import com.weldedor.android.xmediator.core.internal.InstanceLogMessage
import com.weldedor.android.xmediator.core.internal.LifecycleEventTracker
import com.weldedor.android.xmediator.core.internal.LoadResultNotifierFactory
import com.weldedor.android.xmediator.core.internal.NoCurrentInstanceMessage
import com.weldedor.android.xmediator.core.internal.SoftwareInfoProvider
import com.weldedor.android.xmediator.core.internal.StubAdNetwork
import com.weldedor.android.xmediator.core.internal.TcfConsentStore
import com.weldedor.android.xmediator.core.internal.WaterfallResolverFactory
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.catappult.MRGSCatappultBillingParams
import games.my.mrgs.billing.catappult.internal.CatappultBilling
import games.my.mrgs.billing.internal.PurchaseRequest
import games.my.mrgs.utils.optional.Consumer
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import payments.PaymentsServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * A caller's use of both parts: each job once, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Robolectric sends android.util.Log output to standard out, so the libraries' logs print
        // between the results.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()

        // NetworkA bids 1.5 but its load returns false, while NetworkB makes no bid but fills, so
        // the pair covers both mixes.
        val networks = listOf(StubAdNetwork("NetworkA", 1.5, fills = false), StubAdNetwork("NetworkB", null, fills = true))
        val loader = BufferedAdLoader(
            CoroutineDispatchers(), app, BidFactory(networks), WaterfallResolverFactory(), LoadResultNotifierFactory(), AdLifecycleFactory()
        )
        val tracker = AdOpportunityTracker()
        // runBlocking holds the test thread until loadAd gives its result.
        val loaded = runBlocking {
            loader.loadAd("main_menu", "caller-lid", AdType.INTERSTITIAL, WeakReference(null), CustomProperties(mapOf("level" to 3)), tracker, true, false)
        }
        println("loadAd: $loaded\ndelivered: ${tracker.result}\ntracked events: ${LifecycleEventTracker.trackedEvents}")
        // The trailing () calls the InstanceLogMessage object itself, so its text comes from the
        // lambda only then.
        println("instance log: ${InstanceLogMessage(AdInstance("NetworkB", "lid-1", AdType.BANNER)) { "filled" }()} / ${NoCurrentInstanceMessage()}")

        // Built for MEDIUM yet queried at every level below, and once more after close to show
        // what a closed provider answers.
        val info = SoftwareInfoProvider(InfoLevel.MEDIUM)
        info.attachApplication(app)
        for (level in InfoLevel.values()) println("software info $level: ${info.getSoftwareInfo(level)}")
        info.close()
        println("software info LOW after close: ${info.getSoftwareInfo(InfoLevel.LOW)}")

        val consent = TcfConsentStore()
        // A version 2 string with consent for vendor 755 alone; vendor 1 is the one left out.
        consent.setConsentString(TCStringEncoder.newBuilder().version(2).addVendorConsent(755).encode())
        println("consent of vendor 755: ${consent.hasVendorConsent(755)}, vendor 1: ${consent.hasVendorConsent(1)}")
        consent.setConsentString("not a consent string")
        println("consent of vendor 755 after a bad string: ${consent.hasVendorConsent(755)}")
        consent.setConsentString(null)
        println("consent of vendor 755 after null: ${consent.hasVendorConsent(755)}")

        // use closes the server when the block ends, also when a step throws.
        PaymentsServer().use { server ->
            MRGService.init(app, "example-app", server.address)
            // The catalogue is static, so this entry stays for later callers; 1_990_000 micros is
            // the 1.99 in the price text.
            AppcoinsBillingClient.catalogue.add(SkuDetails("inapp", "gems", "Gems", "A pile of gems", "1.99 EUR", 1_990_000, "EUR"))
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // Callbacks can come from the stub's scheduler thread as well as the main looper, so
            // the queue must be thread-safe.
            val results = LinkedBlockingQueue<String>()
            val billing = CatappultBilling(app, MRGSCatappultBillingParams("example-public-key"))
            // Set before the first call, so no result is lost.
            billing.listener = RecordingListener(results)
            billing.isBillingAvailable(app) { results.add("available $it") }
            println("isBillingAvailable: " + awaitValue { results.poll() })
            billing.loadProducts(setOf(BillingProduct("gems", "cons")))
            println("loadProducts: " + awaitValue { results.poll() })
            // No payNextFlow call comes first, so the stub store ends this flow with USER_CANCELED
            // about 100 ms later; findProduct needs the gems loaded just above.
            billing.purchaseProduct(activity, PurchaseRequest(billing.findProduct("gems")!!, "developer-payload"))
            println("purchaseProduct: " + awaitValue { results.poll() })
            billing.restorePurchases()
            println("restorePurchases: " + awaitValue { results.poll() })
            billing.checkAppUpdate(Consumer { results.add("update available $it") })
            println("checkAppUpdate: " + awaitValue { results.poll() })
            billing.onBillingServiceDisconnected()
            // takeIf turns false into null, so awaitValue keeps idling until billing is ready
            // again.
            println("onBillingServiceDisconnected, reconnected: ${awaitValue { billing.isBillingReady().takeIf { it } }}")
        }
    }
}
