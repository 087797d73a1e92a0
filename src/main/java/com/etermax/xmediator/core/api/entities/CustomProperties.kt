package com.etermax.xmediator.core.api.entities

/**
 * Key/values that the caller hands to a load, passed on to the ad networks.
 */
class CustomProperties(val values: Map<String, Any>)
