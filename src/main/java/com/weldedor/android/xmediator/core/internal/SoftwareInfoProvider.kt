/*
 * Collects operating system and locale details into a string map whose size grows with the
 * requested info level. attachApplication supplies the locale source and computes the user agent
 * once. Before that call those entries are empty strings, and so are the locale entries after
 * close. getSoftwareInfo always returns the low tier and adds the medium and high tiers by level.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Application
import android.os.Build
import android.webkit.WebSettings

class SoftwareInfoProvider(
    private val infoLevel: InfoLevel = InfoLevel.LOW
) : SoftwareInfoSource {

    private var application: Application? = null

    private var userAgent: String? = null

    override fun getSoftwareInfo(infoLevel: InfoLevel): Map<String, String> {
        // UNSET defers to the constructor level, which defaults to LOW; any other argument
        // overrides it.
        val level = if (infoLevel == InfoLevel.UNSET) {
            this.infoLevel
        } else {
            infoLevel
        }
        // Only the first configured locale is read.
        val countryCode = application?.resources?.configuration?.locales?.get(0)?.country
        val language = application?.resources?.configuration?.locales?.get(0)?.language

        val lowSoftwareInfo = mapOf(
            SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_OS_VERSION) to Build.VERSION.RELEASE,
            SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_OS_VERSION_RELEASE) to Build.VERSION.RELEASE,
            SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_USER_AGENT) to (userAgent ?: ""),
            SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_COUNTRY) to (countryCode ?: ""),
            SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_LANGUAGE) to (language ?: "")
        )
        // Tiers compare by enum ordinal, so they depend on declaration order. A MEDIUM request
        // adds the security patch and incremental entries but not codename or preview SDK.
        val mediumSoftwareInfo = if (level.ordinal >= InfoLevel.MEDIUM.ordinal) {
            mapOf(
                SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_OS_VERSION_SECURITY_PATCH) to Build.VERSION.SECURITY_PATCH,
                SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_OS_VERSION_INCREMENTAL) to Build.VERSION.INCREMENTAL
            )
        } else {
            emptyMap()
        }
        val highSoftwareInfo = if (level.ordinal >= InfoLevel.HIGH.ordinal) {
            mapOf(
                SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_OS_VERSION_CODENAME) to Build.VERSION.CODENAME,
                SoftwareInfoKeys.key(SoftwareInfoKey.SOFTWARE_OS_VERSION_PREVIEW_SDK_INT) to Build.VERSION.PREVIEW_SDK_INT.toString()
            )
        } else {
            emptyMap()
        }

        return lowSoftwareInfo + mediumSoftwareInfo + highSoftwareInfo
    }

    override fun attachApplication(application: Application) {
        this.application = application
        // The user agent is read once here and cached; if the call throws, an empty string is
        // stored.
        this.userAgent = try {
            WebSettings.getDefaultUserAgent(application)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Only the application is dropped; the cached user agent is still reported.
     */
    override fun close() {
        this.application = null
    }
}
