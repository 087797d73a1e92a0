/*
 * Log categories, in lowercase so that lines print them as written, e.g. [waterfall].
 */
package com.etermax.xmediator.core.utils.logging

@Suppress("EnumEntryName")
enum class Category {
    adBuffer,
    consent,
    waterfall
}
