/*
 * Writes SDK logs under one tag: d at debug level, and error together with the throwable.
 */
package games.my.mrgs

import android.util.Log

object MRGSLog {
    private const val TAG = "MRGS"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }
}
