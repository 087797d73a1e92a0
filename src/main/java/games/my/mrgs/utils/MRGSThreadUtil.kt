/*
 * Runs tasks on the main thread or on one shared background pool.
 */
package games.my.mrgs.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object MRGSThreadUtil {
    /**
     * A cached pool reuses idle threads and creates new ones on demand, so a task never waits for
     * a free thread.
     */
    private val background = Executors.newCachedThreadPool()

    fun runOnUiThread(task: Runnable) {
        // On the main thread the task runs at once, before this returns; from any other thread it
        // is queued to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            Handler(Looper.getMainLooper()).post(task)
        }
    }

    fun invokeInBackground(task: Runnable) {
        background.execute(task)
    }
}
