/*
 * Device identifiers in one place: the Android id, read from settings, and ids that other parts of
 * the SDK set.
 */
package games.my.mrgs.internal.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DeviceUtils {
    /**
     * Set by MRGService.init; reading it before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context

    /**
     * Set by the parts of the SDK that learn them; each stays null until then.
     */
    @JvmField
    @Volatile
    var advertisingId: String? = null

    @JvmField
    @Volatile
    var vendorId: String? = null

    @JvmField
    @Volatile
    var appsFlyerId: String? = null

    /**
     * Queries the secure setting through the context's resolver on the calling thread, so it needs
     * init to have run.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceIdBlocking(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Each has* check reads its field separately from the matching get*, so a value written
     * between the two calls can differ.
     */
    fun hasAdvertisingId(): Boolean = advertisingId != null

    fun getAdvertisingId(): String? = advertisingId

    fun hasVendorId(): Boolean = vendorId != null

    fun getVendorId(): String? = vendorId

    fun hasAppsFlyerId(): Boolean = appsFlyerId != null

    fun getAppsFlyerId(): String? = appsFlyerId
}
