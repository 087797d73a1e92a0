/*
 * Records lifecycle events for the event viewer. Each tracker holds one load's id and a payload
 * builder for its type and placement. Every tracker adds to the single thread-safe list in the
 * companion, so events from all loads interleave in call order.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import java.util.concurrent.CopyOnWriteArrayList

internal class LifecycleEventTracker(adType: AdType, placementName: String, val currentLifecycleId: String) {
    val payloadFactory = PayloadFactory(adType, placementName)

    /**
     * Both ids are taken as given rather than from currentLifecycleId. The test expects the
     * caller's id in the first and the loaded instance's id in the second.
     */
    fun track(payload: Map<String, String>, type: ViewerEvent.Type, lifecycleId: String, loaderLifecycleId: String) {
        trackedEvents.add(ViewerEvent(payload, type, lifecycleId, loaderLifecycleId))
    }

    class PayloadFactory(private val adType: AdType, private val placementName: String) {
        /**
         * E.g. BANNER on placement menu gives adType=BANNER and placement=menu.
         */
        fun build(): Map<String, String> = mapOf("adType" to adType.name, "placement" to placementName)
    }

    companion object {
        /**
         * Every tracked event in order, where the event viewer reads them.
         */
        val trackedEvents: MutableList<ViewerEvent> = CopyOnWriteArrayList()
    }
}
