/*
 * Loads one ad for a placement by building a fresh buffer and resolving it into either a LoadError
 * or a LoadedAd. loadAd logs the placement and hands off to requestLoad, which creates a lifecycle
 * event tracker and a LoadRequestState and then calls createBuffer. createBuffer tracks a
 * StartedBuffering event and creates the bid on the background dispatcher. It then passes the bid
 * to a buffer resolver that uses the same requestState as its load result notifier. After
 * resolution, requestLoad either delivers a result held by requestState or marks it finished, and
 * returns the resolved result.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.app.Application
import com.etermax.xmediator.core.api.entities.CustomProperties
import com.etermax.xmediator.core.domain.core.Either
import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import com.etermax.xmediator.core.utils.logging.Category
import com.etermax.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.withContext

internal class BufferedAdLoader(
    private val dispatchers: CoroutineDispatchers,
    private val application: Application,
    private val bidFactory: BidFactory,
    private val resolveWaterfallFactory: WaterfallResolverFactory,
    private val adBufferLoadResultNotifierFactory: LoadResultNotifierFactory,
    private val adLifecycleFactory: AdLifecycleFactory
) : AdLoader {

    override suspend fun loadAd(
        placementName: String,
        lifecycleId: String,
        adType: AdType,
        activityRef: WeakReference<Activity>,
        customProperties: CustomProperties?,
        adOpportunityTracker: AdOpportunityTracker?,
        loadWithBids: Boolean,
        forceRefresh: Boolean
    ): Either<LoadError, LoadedAd> {
        val placement = Placement(adType, placementName)
        XMediatorLogger.info(Category.adBuffer, AdBufferLogMessage(PlacementMessage(placement)))
        return requestLoad(
            placement,
            lifecycleId,
            customProperties,
            loadWithBids,
            forceRefresh,
            adOpportunityTracker,
            activityRef
        )
    }

    private suspend fun requestLoad(
        placement: Placement,
        lifecycleId: String,
        customProperties: CustomProperties?,
        loadWithBids: Boolean,
        forceRefresh: Boolean,
        adOpportunityTracker: AdOpportunityTracker?,
        activityRef: WeakReference<Activity>
    ): Either<LoadError, LoadedAd> {
        // The tracker is keyed by the caller's lifecycleId, while createBuffer generates a
        // separate loader lifecycle id; both ids go into the StartedBuffering event.
        val lifecycleEventTracker = AdFactory.createLifecycleEventTracker(
            placement.adType,
            placement.name,
            lifecycleId
        )
        val requestState = LoadRequestState(lifecycleEventTracker)
        // A null tracker leaves whatever LoadRequestState already holds instead of overwriting it.
        if (adOpportunityTracker != null) {
            requestState.adOpportunityTracker = adOpportunityTracker
        }
        val loadResult = createBuffer(
            placement,
            customProperties,
            loadWithBids,
            forceRefresh,
            requestState,
            activityRef
        )
        // requestState also serves as the resolver's notifier. If it holds a load result after
        // createBuffer returns, that result is delivered; otherwise it is only flagged as
        // finished. Either way the caller receives createBuffer's own return value.
        requestState.loadResult?.let { requestState.deliver(it) } ?: run {
            requestState.finished = true
        }
        return loadResult
    }

    private suspend fun createBuffer(
        placement: Placement,
        customProperties: CustomProperties?,
        loadWithBids: Boolean,
        forceRefresh: Boolean,
        requestState: LoadRequestState,
        activityRef: WeakReference<Activity>
    ): Either<LoadError, LoadedAd> {

        val adLifecycleInfo = adLifecycleFactory.create(placement.adType)
        // A new random id for each call links the StartedBuffering event, the bid and the resolver
        // to this single buffer load.
        val loaderLifecycleId = UUID.randomUUID().toString()

        requestState.lifecycleEventTracker.track(
            requestState.lifecycleEventTracker.payloadFactory.build(),
            ViewerEvent.Type.StartedBuffering,
            requestState.lifecycleEventTracker.currentLifecycleId,
            loaderLifecycleId
        )

        // Bid creation runs on the background dispatcher, and the function resumes in the caller's
        // context with its result.
        val bidResult = withContext(dispatchers.background) {
            bidFactory.create(placement, loaderLifecycleId, activityRef)
        }

        val loadResult =
            AdFactory.createBufferResolver(
                placement.adType,
                placement.name,
                loaderLifecycleId,
                loadWithBids,
                forceRefresh,
                activityRef,
                loadResultNotifier = requestState,
                waterfallLoadedFactory = WaterfallLoadedFactory()
            ).resolve(adLifecycleInfo, bidResult, customProperties)

        XMediatorLogger.info(
            Category.adBuffer,
            AdBufferLogMessage(FillResultMessage(adLifecycleInfo, loadResult, placement))
        )
        return loadResult
    }

    /**
     * Builds the fill log line only when invoked. With lifecycleId "abc" and a success it yields
     * "(lid:abc) Fill = true " followed by the placement. With a null lifecycleId the prefix is
     * empty, so the text starts with a space.
     */
    private class FillResultMessage(
        private val adLifecycleInfo: AdLifecycleInfo,
        private val loadResult: Either<LoadError, LoadedAd>,
        private val placement: Placement
    ) : () -> String {

        override fun invoke(): String {
            val lifecycleInfo = adLifecycleInfo.lifecycleId?.let { "(lid:$it)" } ?: ""
            return "$lifecycleInfo Fill = ${loadResult is Either.Success<LoadedAd>} $placement"
        }
    }
}
