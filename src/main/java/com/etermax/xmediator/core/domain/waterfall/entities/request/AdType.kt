/*
 * The three ad formats; their names appear in lifecycle ids, log lines and event payloads.
 */
package com.etermax.xmediator.core.domain.waterfall.entities.request

enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
