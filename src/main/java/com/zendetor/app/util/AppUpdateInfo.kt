/*
 * Bundles an update's version, download URL, SHA-256 hash, message and force flag.
 */
package com.zendetor.app.util

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val sha256: String,
    val message: String,
    val forceUpdate: Boolean
)
