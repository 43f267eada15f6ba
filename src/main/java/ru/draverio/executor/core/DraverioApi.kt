/*
 * Null-tolerant readers for server JSON fields that turn absent, null or blank values into Kotlin
 * null.
 */
package ru.draverio.executor.core

import org.json.JSONObject

/* Текст поля или null, если поля нет, оно равно null, пустое после trim или содержит
 * литерал «null». */
private fun JSONObject.optNullableText(key: String): String? {
    if (!has(key) || isNull(key)) return null
    // optString gives the string form of any non-null value, so numbers arrive as text before
    // trimming.
    val value = optString(key).trim()
    return value.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}

/* Хеш из поля или null, если поле равно null или пустое. */
private fun JSONObject.optNullSha(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }
