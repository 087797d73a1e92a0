/*
 * Forwards background tasks to MRGSThreadUtil's shared pool.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.utils.MRGSThreadUtil

object ThreadUtils {
    fun invokeInBackground(task: Runnable) {
        MRGSThreadUtil.invokeInBackground(task)
    }
}
