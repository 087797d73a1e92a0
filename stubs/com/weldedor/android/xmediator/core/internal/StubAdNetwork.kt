// Stand-in for an outside ad network: it bids and fills as its caller sets it up.
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.api.entities.CustomProperties

internal class StubAdNetwork(
    override val name: String,
    private val price: Double?,
    private val fills: Boolean
) : AdNetwork {
    override fun bid(placement: Placement): Double? = price

    override fun load(placement: Placement, customProperties: CustomProperties?): Boolean = fills
}
