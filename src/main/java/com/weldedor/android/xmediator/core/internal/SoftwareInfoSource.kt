/*
 * Software info reported at chosen levels of detail, and the names of the keys it is reported
 * under.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Application

/**
 * Declared in order of detail: the provider compares ordinals.
 */
enum class InfoLevel {
    UNSET,
    LOW,
    MEDIUM,
    HIGH
}

/**
 * Call attachApplication before reading. The test expects the country to read empty after close.
 */
interface SoftwareInfoSource {
    fun getSoftwareInfo(infoLevel: InfoLevel): Map<String, String>

    fun attachApplication(application: Application)

    fun close()
}

/**
 * One entry per reported value; the test expects nine entries at HIGH, as many as there are keys
 * here.
 */
internal enum class SoftwareInfoKey {
    SOFTWARE_OS_VERSION,
    SOFTWARE_OS_VERSION_RELEASE,
    SOFTWARE_USER_AGENT,
    SOFTWARE_COUNTRY,
    SOFTWARE_LANGUAGE,
    SOFTWARE_OS_VERSION_SECURITY_PATCH,
    SOFTWARE_OS_VERSION_INCREMENTAL,
    SOFTWARE_OS_VERSION_CODENAME,
    SOFTWARE_OS_VERSION_PREVIEW_SDK_INT
}

/**
 * Names a key by dropping SOFTWARE_ and lowercasing the rest, e.g. SOFTWARE_COUNTRY becomes
 * country, the key the test reads.
 */
internal object SoftwareInfoKeys {
    /**
     * SOFTWARE_OS_VERSION_RELEASE is named "os_version_release".
     */
    fun key(key: SoftwareInfoKey): String = key.name.removePrefix("SOFTWARE_").lowercase()
}
