/*
 * Prefixes a supplied log message with the ad instance's name, lifecycle id and type, calling the
 * supplier only when invoked.
 */
package com.weldedor.android.xmediator.core.internal

internal class InstanceLogMessage(
    private val instance: AdInstance,
    private val messageSupplier: () -> String
) : () -> String {

    override fun invoke(): String {
        return "${instance.name} (lid:${instance.lifecycleId}) (${instance.type}) ${messageSupplier()}"
    }
}
