/*
 * Null-tolerant readers for server JSON fields that turn absent, null or blank values into Kotlin
 * null.
 */
package ru.draverio.executor.core

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.draverio.executor.BuildConfig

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

/** HTTP-клиент к серверу (`/api/...`). */
class DraverioApi(
    private val prefs: Prefs,
    private val base: String = BuildConfig.API_BASE,
) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .build()

    private fun authed(path: String): Request.Builder {
        val token = prefs.token ?: error("unauthorized")
        return Request.Builder()
            .url(base + path)
            .header("Authorization", "Bearer $token")
            .header("X-DraveRio-Android-Version", BuildConfig.VERSION_NAME)
            .header("Accept", "application/json")
    }

    fun login(email: String, password: String): Result<Unit> = runCatching {
        val body = JSONObject().put("email", email).put("password", password).toString()
            .toRequestBody(jsonType)
        val req = Request.Builder().url(base + "/api/executor/login")
            .header("X-DraveRio-Android-Version", BuildConfig.VERSION_NAME)
            .post(body).build()
        http.newCall(req).execute().use { res ->
            val json = JSONObject(res.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            if (res.code == 429) throw IllegalStateException(
                json.optString("message", "Слишком много попыток входа. Подождите 15 минут."),
            )
            if (!res.isSuccessful) {
                throw IllegalStateException(json.optString("message", json.optString("error", "Не удалось войти")))
            }
            val token = json.getString("token")
            val expiresAt = json.optString("expiresAt").takeIf { it.isNotBlank() }
            val resolvedEmail = json.optString("email").ifBlank { email }
            prefs.saveAuth(token, expiresAt, resolvedEmail)
        }
    }

    /** Сохраняет токен авторизации. */
    fun savePairToken(token: String, expiresAt: String?, email: String?) {
        prefs.saveAuth(token, expiresAt, email)
    }

    /** POST /api/executor/pair-redeem — обмен кода привязки на токен. */
    fun redeemPairCode(code: String): Result<Pair<String, String?>> = runCatching {
        val body = JSONObject().put("code", code).toString().toRequestBody(jsonType)
        val req = Request.Builder()
            .url(base + "/api/executor/pair-redeem")
            .header("X-DraveRio-Android-Version", BuildConfig.VERSION_NAME)
            .post(body).build()
        http.newCall(req).execute().use { res ->
            val json = JSONObject(res.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            if (res.code == 429) {
                throw IllegalStateException(
                    json.optString("message", "Слишком много попыток привязки. Подождите 15 минут."),
                )
            }
            if (!res.isSuccessful) {
                throw IllegalStateException(
                    json.optString("message", json.optString("error", "Код недействителен")),
                )
            }
            json.getString("token") to json.optString("expiresAt").takeIf { it.isNotBlank() }
        }
    }

    /** GET /api/extension/catalog — сети, действия и подсказки мобильного исполнителя. */
    fun catalog(): Result<List<CatalogNetwork>> = runCatching {
        val req = authed("/api/extension/catalog").get().build()
        http.newCall(req).execute().use { res ->
            val json = JSONObject(res.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            if (!res.isSuccessful) throw IllegalStateException(json.optString("message", "catalog"))
            parseCatalog(json.optJSONArray("networks") ?: JSONArray())
        }
    }

    /** POST /api/extension/work/start — взять задание. */
    fun start(network: String, action: String): Result<Job> = runCatching {
        val body = JSONObject().put("network", network).put("action", action).toString()
            .toRequestBody(jsonType)
        val req = authed("/api/extension/work/start").post(body).build()
        http.newCall(req).execute().use { res ->
            val json = JSONObject(res.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            if (!res.isSuccessful) {
                throw IllegalStateException(json.optString("message", json.optString("error", "Нет задания")))
            }
            parseJob(json.getJSONObject("job"), json.getString("completionId"))
        }
    }

    /** POST /api/extension/work/complete — завершить выполнение. */
    fun complete(
        completionId: String,
        network: String,
        action: String,
        ok: Boolean,
        evidence: JSONObject? = null,
    ): Result<JSONObject> = runCatching {
        val obj = JSONObject()
            .put("completionId", completionId)
            .put("network", network)
            .put("action", action)
            .put("ok", ok)
        if (evidence != null) obj.put("evidence", evidence)
        val req = authed("/api/extension/work/complete")
            .post(obj.toString().toRequestBody(jsonType)).build()
        http.newCall(req).execute().use { res ->
            val json = JSONObject(res.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            if (!res.isSuccessful) throw IllegalStateException(json.optString("message", "complete"))
            json
        }
    }

    /** POST /api/extension/heartbeat — ответ сервера не обязателен для работы. */
    fun heartbeat(
        network: String,
        completionId: String,
        hidden: Boolean,
        opened: Boolean,
        pageUrl: String? = null,
        mediaSec: Double? = null,
        mediaPlaying: Boolean? = null,
    ) {
        runCatching {
            val obj = JSONObject()
                .put("network", network)
                .put("completionId", completionId)
                .put("hidden", hidden)
                .put("opened", opened)
            if (pageUrl != null) obj.put("pageUrl", pageUrl)
            if (mediaSec != null) obj.put("mediaSec", mediaSec)
            if (mediaPlaying != null) obj.put("mediaPlaying", mediaPlaying)
            val req = authed("/api/extension/heartbeat")
                .post(obj.toString().toRequestBody(jsonType)).build()
            http.newCall(req).execute().close()
        }
    }

    /** POST /api/presence — онлайн-статус без активного задания. */
    fun pingPresence() {
        runCatching {
            val req = authed("/api/presence").post(ByteArray(0).toRequestBody(jsonType)).build()
            http.newCall(req).execute().close()
        }
    }

    /** POST /api/android/report — отправка диагностики на сервер. */
    fun report(body: String): Result<String> = runCatching {
        val json = JSONObject().put("body", body).put("appVersion", BuildConfig.VERSION_NAME)
        val req = authed("/api/android/report")
            .post(json.toString().toRequestBody(jsonType)).build()
        http.newCall(req).execute().use { res ->
            val out = JSONObject(res.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            if (!res.isSuccessful) throw IllegalStateException(out.optString("message", "report failed"))
            out.optString("")
        }
    }

    /** POST /api/extension/proof — скрин-подтверждение. */
    fun submitProof(completionId: String, imageBytes: ByteArray, mimeType: String = "image/png"): Result<JSONObject> = runCatching {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("completionId", completionId)
            .addFormDataPart(
                "proofImage",
                "screenshot.png",
                imageBytes.toRequestBody(mimeType.toMediaType()),
            )
            .build()
        val req = authed("/api/extension/proof").post(multipart).build()
        http.newCall(req).execute().use { res ->
            val json = JSONObject(res.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            if (!res.isSuccessful) throw IllegalStateException(json.optString("message", "Не удалось отправить скриншот"))
            json
        }
    }

    /** POST /api/extension/verify — best-effort, ошибки игнорируются. */
    fun verify(completionId: String, network: String, action: String, ok: Boolean, evidence: JSONObject) {
        runCatching {
            val obj = JSONObject()
                .put("completionId", completionId)
                .put("network", network)
                .put("action", action)
                .put("ok", ok)
                .put("evidence", evidence)
            val req = authed("/api/extension/verify").post(obj.toString().toRequestBody(jsonType)).build()
            http.newCall(req).execute().close()
        }
    }

    fun version(): Result<VersionInfo> = runCatching {
        val req = Request.Builder()
            .url("$base/api/android/version")
            .header("X-DraveRio-Android-Version", BuildConfig.VERSION_NAME)
            .get().build()
        http.newCall(req).execute().use { res ->
            val j = JSONObject(res.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            val latest = j.optString("latestVersion", BuildConfig.VERSION_NAME)
            VersionInfo(
                latestVersion = latest,
                minVersion = j.optString("minVersion", "0.1.0"),
                apkUrl = j.optString("apkUrl", ""),
                apkSha256 = j.optNullSha("apkSha256"),
                apkSignerSha256 = j.optNullSha("apkSignerSha256"),
                updateMessage = j.optString("updateMessage", ""),
                updateAvailable = compareSemver(BuildConfig.VERSION_NAME, latest) < 0,
            )
        }
    }

    /** Скачивает APK в [dest]. Вызывать из background-потока. */
    fun downloadApk(url: String, dest: File) {
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) error("Не удалось скачать APK (${res.code})")
            val body = res.body?.byteStream() ?: error("Пустой APK")
            body.use { input -> FileOutputStream(dest).use { out -> input.copyTo(out) } }
        }
    }

    private fun parseCatalog(arr: JSONArray): List<CatalogNetwork> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val id = o.getString("id")
            val actionsArr = o.optJSONArray("actions") ?: JSONArray()
            val actions = (0 until actionsArr.length()).map { j ->
                val a = actionsArr.getJSONObject(j)
                CatalogAction(
                    id = a.getString("id"),
                    label = a.optString("label", a.getString("id")),
                    mode = a.optString("mode", "dom"),
                    unfollowWarning = a.optBoolean("unfollowWarning", false),
                )
            }
            CatalogNetwork(
                id = id,
                label = o.optString("label", id),
                actions = actions,
                loginUrl = defaultLoginUrl(id),
                mobileNote = o.optNullableText("mobileNote"),
            )
        }

    private fun parseJob(j: JSONObject, completionId: String): Job = Job(
        completionId = j.optString("completionId", completionId),
        title = j.optString("title", ""),
        payoutAmount = j.optDouble("payoutAmount", 0.0),
        targetUrl = j.optString("targetUrl", j.optString("url", "")),
        action = j.optString("action", ""),
        network = j.optString("network", ""),
        mode = j.optString("mode", "dom"),
        unfollowWarning = j.optBoolean("unfollowWarning", false),
        warningText = j.optString("warningText").takeIf { it.isNotBlank() },
        durationSec = if (j.has("durationSec") && !j.isNull("durationSec")) j.optInt("durationSec") else null,
        referrerUrl = j.optString("referrerUrl").takeIf { it.isNotBlank() },
        instructions = j.optString("instructions").takeIf { it.isNotBlank() },
        assignedCommentText = j.optString("assignedCommentText").takeIf { it.isNotBlank() },
    )

    private fun compareSemver(a: String, b: String): Int {
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size, 3)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }
}
