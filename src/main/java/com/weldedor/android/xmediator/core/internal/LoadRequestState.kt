/*
 * Keeps one load request's outcome, first as reported by the resolver and then as delivered to the
 * opportunity tracker.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.domain.core.Either

/**
 * Called by the resolver with its result.
 */
internal interface LoadResultNotifier {
    fun onLoadResult(result: Either<LoadError, LoadedAd>)
}

/**
 * Holds one load request: the result the resolver reports, and its delivery to the tracker.
 */
internal class LoadRequestState(val lifecycleEventTracker: LifecycleEventTracker) : LoadResultNotifier {
    /**
     * A var, so a caller can swap in another tracker; deliver writes to whichever tracker is set
     * at that moment.
     */
    var adOpportunityTracker = AdOpportunityTracker()

    @Volatile
    var loadResult: Either<LoadError, LoadedAd>? = null
        private set

    @Volatile
    var finished = false

    /**
     * Only stores the result; nothing reaches the tracker, and finished stays false until deliver.
     */
    override fun onLoadResult(result: Either<LoadError, LoadedAd>) {
        loadResult = result
    }

    /**
     * Sets finished after tracking. Both fields are volatile, so a thread that reads finished as
     * true also sees the tracker's result.
     */
    fun deliver(result: Either<LoadError, LoadedAd>) {
        adOpportunityTracker.track(result)
        finished = true
    }
}
