/*
 * The placement value, plus log messages written as lambdas so that the logger formats them only
 * when a line is printed.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType

internal data class Placement(val adType: AdType, val name: String)

/**
 * Prints the data class's text, e.g. Load requested for Placement(adType=BANNER, name=menu).
 */
internal class PlacementMessage(private val placement: Placement) : () -> String {
    override fun invoke(): String {
        return "Load requested for $placement"
    }
}

/**
 * Wraps another supplier and calls it only when invoked, prefixing its text with "AdBuffer: ".
 */
internal class AdBufferLogMessage(private val messageSupplier: () -> String) : () -> String {
    override fun invoke(): String {
        return "AdBuffer: ${messageSupplier()}"
    }
}
