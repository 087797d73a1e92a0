/*
 * Value types for a load's outcome: the winning instance with its lifecycle info, or an error
 * message.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType

/**
 * name is the network's name, and lifecycleId is the resolver's.
 */
internal data class AdInstance(val name: String, val lifecycleId: String, val type: AdType)

internal data class LoadedAd(val instance: AdInstance, val adLifecycleInfo: AdLifecycleInfo)

internal data class LoadError(val message: String)

/**
 * Builds the LoadedAd for the network that filled; the resolver calls it once per load that fills.
 */
internal class WaterfallLoadedFactory {
    fun create(instance: AdInstance, adLifecycleInfo: AdLifecycleInfo): LoadedAd {
        return LoadedAd(instance, adLifecycleInfo)
    }
}
