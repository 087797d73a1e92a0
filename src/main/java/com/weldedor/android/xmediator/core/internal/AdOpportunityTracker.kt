/*
 * A holder for the latest result of one ad opportunity.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.domain.core.Either

/**
 * Keeps the last load result delivered for the ad opportunity it tracks.
 */
internal class AdOpportunityTracker {
    @Volatile
    var result: Either<LoadError, LoadedAd>? = null
        private set

    /**
     * Overwrites any earlier result; because the field is volatile, a read on another thread sees
     * the latest one.
     */
    fun track(result: Either<LoadError, LoadedAd>) {
        this.result = result
    }
}
