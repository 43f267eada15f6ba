package ru.draverio.executor.core

/**
 * Задание для выполнения. durationSec, referrerUrl, instructions и
 * assignedCommentText необязательны (null, если не заданы).
 */
data class Job(
    val completionId: String,
    val title: String,
    val payoutAmount: Double,
    val targetUrl: String,
    val action: String,
    val network: String,
    val mode: String,
    val unfollowWarning: Boolean,
    val warningText: String?,
    val durationSec: Int?,
    val referrerUrl: String?,
    val instructions: String?,
    val assignedCommentText: String?,
)
