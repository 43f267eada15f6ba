/*
 * STAND-IN for the task service, which cannot be had here: a small working replacement written
 * from what the app's DraverioApi sends and reads. Accounts, pairing codes, the catalog and the
 * offers come from stubs/data.json; tokens, completions, tickets and presence are kept in memory,
 * and every answer is computed from that state. Serves on 127.0.0.1 and the given port (0 = free).
 * Standalone: see README (main below takes port, latest version, data file and APK file).
 */
package ru.draverio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    dataFile: File = File("stubs/data.json"),
    private val port: Int = 0,
    private val latestVersion: String = "0.1.21",
    private val apkFile: File = File("stubs/update.apk"),
) {
    private val data = JSONObject(dataFile.readText())
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    // The hash is taken once at start, like a release's published checksum.
    private val apkSha256 = sha256(apkFile.readBytes())

    private class Completion(val id: String, val token: String, val offer: JSONObject, val mode: String) {
        val startedAt = System.currentTimeMillis()
        var paid = false
    }

    private val tokens = HashMap<String, Long>()
    private val loginFailures = HashMap<String, Int>()
    private val usedCodes = HashSet<String>()
    private val slotsTaken = HashMap<JSONObject, Int>()
    private val completions = HashMap<String, Completion>()

    /** What the app reported: presence pings, heartbeats, verifications and report tickets. */
    val presence = ArrayList<String>()
    val heartbeats = ArrayList<JSONObject>()
    val verifications = ArrayList<JSONObject>()
    val tickets = ArrayList<JSONObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StubServer {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val (code, body) = try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                500 to JSONObject().put("message", "server error: ${e.message}")
            }
            if (body is ByteArray) send(ex, code, body, "application/octet-stream")
            else send(ex, code, body.toString().toByteArray(), "application/json; charset=utf-8")
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        val raw = ex.requestBody.readBytes()
        when (path) {
            "/api/executor/login" -> return login(json(raw))
            "/api/executor/pair-redeem" -> return redeem(json(raw))
            "/api/android/version" -> return 200 to JSONObject()
                .put("latestVersion", latestVersion)
                .put("minVersion", "0.1.0")
                .put("apkSha256", apkSha256)
                .put("apkUrl", "$baseUrl/download/app.apk")
                .put("updateMessage", "Версия $latestVersion")
            "/download/app.apk" -> return 200 to apkFile.readBytes()
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expires = token?.let { tokens[it] }
        if (expires == null || expires < System.currentTimeMillis()) {
            return 401 to JSONObject().put("error", "unauthorized").put("message", "unauthorized")
        }
        return when (path) {
            "/api/extension/catalog" -> 200 to JSONObject().put("networks", data.getJSONArray("networks"))
            "/api/extension/work/start" -> startWork(token, json(raw))
            "/api/extension/work/complete" -> complete(token, json(raw))
            "/api/extension/verify" -> { verifications.add(json(raw)); ok() }
            "/api/extension/heartbeat" -> { heartbeats.add(json(raw)); ok() }
            "/api/presence" -> { presence.add(token); ok() }
            "/api/extension/proof" -> proof(token, ex.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
            "/api/android/report" -> {
                val ticket = json(raw).put("id", tickets.size + 1)
                tickets.add(ticket)
                200 to JSONObject().put("id", ticket.getInt("id"))
            }
            else -> 404 to JSONObject().put("message", "not found: $path")
        }
    }

    private fun login(req: JSONObject): Pair<Int, Any> {
        val email = req.optString("email").trim().lowercase()
        if ((loginFailures[email] ?: 0) >= MAX_LOGIN_FAILURES) {
            return 429 to JSONObject().put("message", "Слишком много попыток входа. Подождите 15 минут.")
        }
        val account = accounts().firstOrNull {
            it.getString("email").lowercase() == email && it.getString("password") == req.optString("password")
        }
        if (account == null) {
            loginFailures[email] = (loginFailures[email] ?: 0) + 1
            return 401 to JSONObject().put("message", "Неверный email или пароль")
        }
        loginFailures.remove(email)
        return 200 to issueToken().put("email", account.getString("email"))
    }

    private fun redeem(req: JSONObject): Pair<Int, Any> {
        val code = req.optString("code")
        val codes = data.getJSONArray("pairCodes")
        val known = (0 until codes.length()).any { codes.getString(it) == code }
        if (!known || !usedCodes.add(code)) {
            return 400 to JSONObject().put("message", "Код недействителен или уже использован")
        }
        return 200 to issueToken()
    }

    private fun issueToken(): JSONObject {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val expires = System.currentTimeMillis() + TOKEN_TTL_MS
        tokens[token] = expires
        return JSONObject().put("token", token).put("expiresAt", Instant.ofEpochMilli(expires).toString())
    }

    private fun startWork(token: String, req: JSONObject): Pair<Int, Any> {
        val network = req.optString("network")
        val action = req.optString("action")
        val offers = data.getJSONArray("offers")
        val offer = (0 until offers.length()).map { offers.getJSONObject(it) }.firstOrNull {
            it.getString("network") == network && it.getString("action") == action &&
                (slotsTaken[it] ?: 0) < it.optInt("slots", 1)
        } ?: return 404 to JSONObject().put("message", "no offer")
        slotsTaken[offer] = (slotsTaken[offer] ?: 0) + 1
        val catalogAction = catalogAction(network, action)
        val completion = Completion("c" + ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) },
            token, offer, catalogAction?.optString("mode", "dom") ?: "dom")
        completions[completion.id] = completion
        val job = JSONObject()
            .put("completionId", completion.id)
            .put("network", network)
            .put("action", action)
            .put("mode", completion.mode)
            .put("unfollowWarning", catalogAction?.optBoolean("unfollowWarning", false) ?: false)
        for (key in listOf("title", "payoutAmount", "targetUrl", "warningText", "durationSec", "referrerUrl", "instructions", "assignedCommentText")) {
            if (offer.has(key)) job.put(key, offer.get(key))
        }
        return 200 to JSONObject().put("completionId", completion.id).put("job", job)
    }

    private fun complete(token: String, req: JSONObject): Pair<Int, Any> {
        val c = completions[req.optString("completionId")]?.takeIf { it.token == token }
            ?: return 404 to JSONObject().put("message", "Выполнение не найдено")
        if (c.paid) return 200 to pending("Уже засчитано ранее")
        val ok = req.optBoolean("ok", false)
        val openSec = (System.currentTimeMillis() - c.startedAt) / 1000.0
        val duration = c.offer.optInt("durationSec", 0)
        val pays = when (c.mode) {
            // With ok false the claim carries no evidence: the service's own check needs the task
            // open for a few seconds.
            "dom" -> ok || openSec >= OWN_CHECK_SEC
            "timed" -> ok && maxOf(req.optJSONObject("evidence")?.optDouble("progressSec", 0.0) ?: 0.0, openSec) >= duration
            "api" -> openSec >= OWN_CHECK_SEC
            else -> false
        }
        if (!pays) {
            return 200 to pending(if (c.mode == "screenshot") "Ждём скриншот выполнения" else "Проверяем выполнение…")
        }
        return 200 to pay(c)
    }

    private fun proof(token: String, contentType: String, raw: ByteArray): Pair<Int, Any> {
        val parts = multipart(contentType, raw)
        val c = parts["completionId"]?.let { completions[String(it)] }?.takeIf { it.token == token && !it.paid }
        val image = parts["proofImage"]
        if (c == null || image == null || !image.copyOfRange(0, minOf(8, image.size)).contentEquals(PNG_SIGNATURE)) {
            return 400 to JSONObject().put("message", "Нужен PNG-скриншот начатого задания")
        }
        // An api task is confirmed by the service itself: its screenshot goes to a person for review.
        if (c.mode == "api") return 200 to JSONObject().put("status", "review").put("paid", false)
            .put("message", "Скриншот отправлен на проверку")
        return 200 to pay(c)
    }

    private fun pay(c: Completion): JSONObject {
        c.paid = true
        return JSONObject().put("status", "paid").put("paid", true)
            .put("amount", c.offer.optDouble("payoutAmount", 0.0)).put("message", "Засчитано")
    }

    private fun pending(message: String) = JSONObject().put("status", "pending").put("paid", false).put("message", message)

    private fun ok() = 200 to JSONObject().put("ok", true)

    private fun accounts() = data.getJSONArray("accounts").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun catalogAction(network: String, action: String): JSONObject? {
        val nets = data.getJSONArray("networks")
        for (i in 0 until nets.length()) {
            val n = nets.getJSONObject(i)
            if (n.getString("id") != network) continue
            val actions = n.optJSONArray("actions") ?: JSONArray()
            for (j in 0 until actions.length()) if (actions.getJSONObject(j).getString("id") == action) return actions.getJSONObject(j)
        }
        return null
    }

    private fun json(raw: ByteArray) = JSONObject(String(raw).ifBlank { "{}" })

    /** Splits a multipart/form-data body into its named parts. */
    private fun multipart(contentType: String, raw: ByteArray): Map<String, ByteArray> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyMap()
        val body = String(raw, Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]+)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val MAX_LOGIN_FAILURES = 5
        const val OWN_CHECK_SEC = 3.0
        const val TOKEN_TTL_MS = 30L * 24 * 3600 * 1000
        private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/** Standalone: port [latest version [data file [apk file]]]. */
fun main(args: Array<String>) {
    val server = StubServer(
        dataFile = File(args.getOrElse(2) { "stubs/data.json" }),
        port = args.getOrElse(0) { "8080" }.toInt(),
        latestVersion = args.getOrElse(1) { "0.1.21" },
        apkFile = File(args.getOrElse(3) { "stubs/update.apk" }),
    ).start()
    println("Stand-in server on ${server.baseUrl} (Ctrl+C stops it)")
}
