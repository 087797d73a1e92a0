/*
 * Mints lifecycle ids that name the ad format.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import java.util.UUID

internal data class AdLifecycleInfo(val lifecycleId: String?)

internal class AdLifecycleFactory {
    /**
     * Prefixes a random UUID with the type, e.g. BANNER-<uuid>, so ids differ on every call and
     * show the format at a glance.
     */
    fun create(adType: AdType): AdLifecycleInfo {
        return AdLifecycleInfo("$adType-${UUID.randomUUID()}")
    }
}
