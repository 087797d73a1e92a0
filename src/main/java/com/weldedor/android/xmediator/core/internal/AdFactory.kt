/*
 * Builds the per-load collaborators: a lifecycle event tracker and a buffer resolver. The caller
 * passes each one the same ad type, placement name and lifecycle id, so their events and logs
 * refer to the same load.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import java.lang.ref.WeakReference

internal object AdFactory {
    fun createLifecycleEventTracker(adType: AdType, placementName: String, lifecycleId: String): LifecycleEventTracker {
        return LifecycleEventTracker(adType, placementName, lifecycleId)
    }

    /**
     * Passes every argument straight through, in the resolver's constructor order. The weak
     * activity reference lets the activity be collected while a resolver still exists.
     */
    fun createBufferResolver(
        adType: AdType,
        placementName: String,
        lifecycleId: String,
        loadWithBids: Boolean,
        forceRefresh: Boolean,
        activityRef: WeakReference<Activity>,
        loadResultNotifier: LoadResultNotifier,
        waterfallLoadedFactory: WaterfallLoadedFactory
    ): BufferResolver {
        return BufferResolver(
            adType,
            placementName,
            lifecycleId,
            loadWithBids,
            forceRefresh,
            activityRef,
            loadResultNotifier,
            waterfallLoadedFactory
        )
    }
}
