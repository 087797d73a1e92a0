/*
 * Robolectric tests of the ad core: a full load over stub networks, instance log formatting,
 * software info by level, and TCF consent decoding. Log lines are read back through ShadowLog
 * under the XMediator tag. Events come from the tracker's shared list, which keeps events from
 * every load, so the tests look at its last entry.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.domain.core.Either
import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import com.iabtcf.encoder.TCStringEncoder
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsCoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh loader on each call, with a null activity reference and forceRefresh false,
     * and blocks until the result arrives.
     */
    private fun load(vararg networks: AdNetwork, tracker: AdOpportunityTracker? = null, loadWithBids: Boolean = true) = runBlocking {
        val loader = BufferedAdLoader(
            CoroutineDispatchers(), app, BidFactory(networks.toList()), WaterfallResolverFactory(), LoadResultNotifierFactory(), AdLifecycleFactory()
        )
        loader.loadAd("menu", "caller-lid", AdType.BANNER, WeakReference(null), null, tracker, loadWithBids, false)
    }

    /**
     * Only message texts, in logging order; lines build up over the loads within one test, hence
     * last().
     */
    private fun logs() = ShadowLog.getLogsForTag("XMediator").map { it.msg }

    @Test
    fun loadFallsThroughTheWaterfallToTheFirstFill() {
        val tracker = AdOpportunityTracker()
        // high bids 2.0 yet low wins, so high was tried first without filling, low filled at 1.0,
        // and the unpriced plain was never reached.
        val result = load(StubAdNetwork("low", 1.0, true), StubAdNetwork("high", 2.0, false), StubAdNetwork("plain", null, true), tracker = tracker)

        assertEquals("low", ((result as Either.Success).value.instance.name))
        assertEquals(result, tracker.result)
        // last(), because the shared list also holds events from earlier loads.
        val event = LifecycleEventTracker.trackedEvents.last()
        assertEquals(ViewerEvent.Type.StartedBuffering, event.type)
        assertEquals("caller-lid", event.lifecycleId)
        assertEquals(result.value.instance.lifecycleId, event.loaderLifecycleId)
        val attempts = logs().filter { it.contains("loading") }
        // An attempt's line shows the category, the instance name, the loader's lifecycle id and
        // the ad type.
        assertTrue(attempts[0].startsWith("[waterfall] high (lid:${event.loaderLifecycleId}) (BANNER)"))
        assertTrue(attempts[1].startsWith("[waterfall] low "))
        assertTrue(logs().last().contains("Fill = true"))
    }

    @Test
    fun loadWithoutFillOrBidsGivesAnError() {
        // A lone unpriced network that doesn't fill yields the no-fill error.
        assertTrue(load(StubAdNetwork("none", null, false)) is Either.Error)
        assertTrue(logs().last().contains("Fill = false"))
        // Without bids the only network, a bidder, is filtered out, so the waterfall is empty and
        // the error comes back without any load.
        assertTrue(load(StubAdNetwork("bidder", 3.0, true), loadWithBids = false) is Either.Error)
    }

    @Test
    fun instanceLogMessageNamesTheInstance() {
        val message = InstanceLogMessage(AdInstance("net", "l1", AdType.REWARDED)) { "filled" }
        // The format is name (lid:id) (TYPE) followed by the message.
        assertEquals("net (lid:l1) (REWARDED) filled", message())
    }

    @Test
    fun softwareInfoGrowsWithLevelAndDropsLocaleOnClose() {
        // Built with MEDIUM, then asked at levels below and above it.
        val provider = SoftwareInfoProvider(InfoLevel.MEDIUM)
        provider.attachApplication(app)

        val low = provider.getSoftwareInfo(InfoLevel.LOW)
        assertEquals(5, low.size)
        // Robolectric's default locale gives US and en.
        assertEquals("US", low["country"])
        assertEquals("en", low["language"])
        // UNSET's 7 entries sit between LOW's 5 and HIGH's 9 for a provider built with MEDIUM.
        assertEquals(7, provider.getSoftwareInfo(InfoLevel.UNSET).size)
        assertEquals(9, provider.getSoftwareInfo(InfoLevel.HIGH).size)
        provider.close()
        assertEquals("", provider.getSoftwareInfo(InfoLevel.LOW)["country"])
    }

    @Test
    fun consentDecodesKeepsOnBadStringAndClearsOnNull() {
        val store = TcfConsentStore()
        // Encodes a version 2 string that grants consent to vendor 755 alone.
        store.setConsentString(TCStringEncoder.newBuilder().version(2).addVendorConsent(755).encode())
        assertEquals(true, store.hasVendorConsent(755))
        assertEquals(false, store.hasVendorConsent(1))

        // A string that fails to decode keeps the earlier consent and logs an error under the
        // consent category.
        store.setConsentString("not a consent string")
        assertEquals(true, store.hasVendorConsent(755))
        assertTrue(logs().last().startsWith("[consent] Error decoding TCF consent"))

        // Passing null clears the string, after which consent reads as unknown.
        store.setConsentString(null)
        assertNull(store.hasVendorConsent(755))
    }
}
