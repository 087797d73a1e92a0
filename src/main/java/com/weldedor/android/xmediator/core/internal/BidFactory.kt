/*
 * Collects one bid per network for a load, tagged with the load's lifecycle id.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * A null price marks a network that loads without bidding; the resolver puts those after every
 * bidder.
 */
internal data class Bid(val network: AdNetwork, val price: Double?)

internal data class BidResult(val lifecycleId: String, val bids: List<Bid>)

/**
 * Asks each network, in its order, for a bid on the placement.
 */
internal class BidFactory(private val networks: List<AdNetwork>) {
    /**
     * Keeps the networks' order, which the resolver's stable sort preserves for unpriced networks.
     */
    fun create(placement: Placement, lifecycleId: String, activityRef: WeakReference<Activity>): BidResult {
        return BidResult(lifecycleId, networks.map { Bid(it, it.bid(placement)) })
    }
}
