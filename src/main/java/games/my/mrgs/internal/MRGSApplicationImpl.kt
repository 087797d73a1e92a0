/*
 * The app's details, read from the package manager on each access.
 */
package games.my.mrgs.internal

import android.content.Context
import games.my.mrgs.MRGSApplication

internal class MRGSApplicationImpl(private val context: Context, override val appId: String) : MRGSApplication() {
    @Suppress("DEPRECATION")
    val installerAppPackage: String?
        get() = try {
            // An unknown package raises IllegalArgumentException, which becomes null; an installer
            // that isn't recorded also gives null.
            context.packageManager.getInstallerPackageName(context.packageName)
        } catch (e: IllegalArgumentException) {
            null
        }

    val applicationVersion: String?
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
