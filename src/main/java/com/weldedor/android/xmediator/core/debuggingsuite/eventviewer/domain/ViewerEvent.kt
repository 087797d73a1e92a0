/*
 * Data that the lifecycle tracker records for the event viewer.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain

/**
 * An event shown in the event viewer: its payload, its type and the two lifecycle ids it pairs.
 */
data class ViewerEvent(
    val payload: Map<String, String>,
    val type: Type,
    val lifecycleId: String,
    val loaderLifecycleId: String
) {
    /**
     * StartedBuffering is the only type an event can have here.
     */
    enum class Type {
        StartedBuffering
    }
}
