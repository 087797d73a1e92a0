/*
 * Runs the waterfall for one load. It filters and orders the bids, then asks each network in turn
 * to load until one fills, and builds the loaded ad through WaterfallLoadedFactory. It hands the
 * result to the LoadResultNotifier before returning it, so the notifier sees the same value the
 * caller gets.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import com.etermax.xmediator.core.api.entities.CustomProperties
import com.etermax.xmediator.core.domain.core.Either
import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import com.etermax.xmediator.core.utils.logging.Category
import com.etermax.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference

/**
 * Tries the waterfall in order and reports the first fill, or a load error when none fills.
 */
internal class BufferResolver(
    private val adType: AdType,
    private val placementName: String,
    private val lifecycleId: String,
    private val loadWithBids: Boolean,
    private val forceRefresh: Boolean,
    private val activityRef: WeakReference<Activity>,
    private val loadResultNotifier: LoadResultNotifier,
    private val waterfallLoadedFactory: WaterfallLoadedFactory
) {
    /**
     * With loadWithBids false only unpriced networks remain. Bidders sort by price, highest first.
     * Unpriced networks map to negative infinity and so land last, and the stable sort keeps their
     * input order among themselves.
     */
    fun resolve(
        adLifecycleInfo: AdLifecycleInfo,
        bidResult: BidResult,
        customProperties: CustomProperties?
    ): Either<LoadError, LoadedAd> {
        // Bidders go first by price, then the others in their order; without bids only the others.
        val waterfall = bidResult.bids
            .filter { loadWithBids || it.price == null }
            .sortedByDescending { it.price ?: Double.NEGATIVE_INFINITY }
        // One placement value serves every attempt; networks see only its type and name.
        val placement = Placement(adType, placementName)
        // Starts as the no-fill error. An empty waterfall, or one where every load returns false,
        // reports it, e.g. "No fill for menu".
        var result: Either<LoadError, LoadedAd> = Either.Error(LoadError("No fill for $placementName"))
        // Example: bids high 2.0, low 1.0 and plain null with bids allowed run in the order high,
        // low, plain. If high returns false and low returns true, low wins and plain is never
        // asked.
        for (bid in waterfall) {
            // Each attempt is named by the network and carries the resolver's lifecycle id, not
            // the one passed in adLifecycleInfo.
            val instance = AdInstance(bid.network.name, lifecycleId, adType)
            // The message lambda runs only when the info level is loggable.
            XMediatorLogger.info(Category.waterfall, InstanceLogMessage(instance) {
                "loading, price = ${bid.price}, forceRefresh = $forceRefresh"
            })
            if (bid.network.load(placement, customProperties)) {
                result = Either.Success(waterfallLoadedFactory.create(instance, adLifecycleInfo))
                // Stops at the first fill, so later networks are never asked to load.
                break
            }
        }
        // Notifies on every outcome, error included, before returning.
        loadResultNotifier.onLoadResult(result)
        return result
    }
}
