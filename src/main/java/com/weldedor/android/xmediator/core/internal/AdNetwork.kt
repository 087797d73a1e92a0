/*
 * The network side of a waterfall: bid decides the order in which networks are tried, and load
 * decides the outcome.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.api.entities.CustomProperties

/**
 * An ad network as the bid factory and the resolver use it.
 */
internal interface AdNetwork {
    /**
     * Becomes the instance name in log lines and in the loaded ad.
     */
    val name: String

    /**
     * The price bid for the placement, or null when the network takes part without bidding.
     */
    fun bid(placement: Placement): Double?

    /**
     * True when the network fills the placement.
     */
    fun load(placement: Placement, customProperties: CustomProperties?): Boolean
}
