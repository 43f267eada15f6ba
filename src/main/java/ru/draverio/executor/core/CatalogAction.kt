/*
 * Immutable catalog entry for one action, with its mode and unfollow-warning flag.
 */
package ru.draverio.executor.core

data class CatalogAction(
    val id: String,
    val label: String,
    val mode: String,
    val unfollowWarning: Boolean,
)
