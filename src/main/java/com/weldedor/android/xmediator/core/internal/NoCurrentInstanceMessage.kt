/*
 * Supplies a fixed log message for adding a success instance with no current instance.
 */
package com.weldedor.android.xmediator.core.internal

internal object NoCurrentInstanceMessage : () -> String {
    override fun invoke(): String {
        return "adding success instance without current instance"
    }
}
