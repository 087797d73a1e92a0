// Stand-in for the store's sku types.
package com.appcoins.sdk.billing.types

@Suppress("EnumEntryName")
enum class SkuType {
    inapp,
    subs
}
