/*
 * The contract for loading one ad, which yields either a loaded ad or a load error.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import com.etermax.xmediator.core.api.entities.CustomProperties
import com.etermax.xmediator.core.domain.core.Either
import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import java.lang.ref.WeakReference

internal interface AdLoader {
    /**
     * Suspends until the load ends. The test expects the result to also land in the given tracker;
     * customProperties may be null.
     */
    suspend fun loadAd(
        placementName: String,
        lifecycleId: String,
        adType: AdType,
        activityRef: WeakReference<Activity>,
        customProperties: CustomProperties?,
        adOpportunityTracker: AdOpportunityTracker?,
        loadWithBids: Boolean,
        forceRefresh: Boolean
    ): Either<LoadError, LoadedAd>
}
