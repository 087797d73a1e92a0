/*
 * Holds the dispatcher for background work, IO unless a caller passes another.
 */
package com.weldedor.android.xmediator.core.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class CoroutineDispatchers(val background: CoroutineDispatcher = Dispatchers.IO)
