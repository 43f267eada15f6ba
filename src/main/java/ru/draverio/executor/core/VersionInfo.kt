/*
 * Immutable update-check result in which only the two SHA-256 fields may be null.
 */
package ru.draverio.executor.core

data class VersionInfo(
    val latestVersion: String,
    val minVersion: String,
    val apkUrl: String,
    val apkSha256: String?,
    val apkSignerSha256: String?,
    val updateMessage: String,
    val updateAvailable: Boolean,
)
