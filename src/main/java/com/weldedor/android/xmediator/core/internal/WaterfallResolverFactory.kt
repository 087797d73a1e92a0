package com.weldedor.android.xmediator.core.internal

/**
 * Kept by the loader, which resolves through AdFactory.
 */
internal class WaterfallResolverFactory

/**
 * Kept by the loader, whose request state is the notifier.
 */
internal class LoadResultNotifierFactory
