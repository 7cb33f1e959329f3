/*
 * Calls a JSON HTTP service through one OkHttp client shared by every instance: login posts
 * normalised credentials and builds a HiveAuthSession from the reply, while accountStatus sends a
 * bearer token and returns the parsed body. Both block the calling thread until a reply arrives or
 * a timeout fires.
 */
package cn.privatra.btcexecutor.network

import cn.privatra.btcexecutor.data.HiveAuthSession

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

class HiveAuthClient(
    private val baseUrl: String = "",
) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    @Throws(IOException::class, JSONException::class)
    fun login(email: String, password: String): HiveAuthSession {
        // The email is trimmed and lowercased so letter case or stray spaces do not matter, while
        // the password is sent unchanged.
        val payload = JSONObject()
            .put("email", email.trim().lowercase())
            .put("password", password)
        val req = Request.Builder()
            .url(baseUrl.trimEnd(*charArrayOf()) + "/api/auth/login")
            .post(payload.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        sharedHttp.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not JSON, such as an HTML error page, is wrapped under message so the
            // failure branch can still report it.
            val root = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("message", text) }
            if (!resp.isSuccessful || !root.optBoolean("", false)) {
                // The message prefers detail, then message, then the status code: a 500 reply with
                // body {} throws "HTTP 500".
                val msg = root.optString("detail", root.optString("message", "HTTP ${resp.code}"))
                throw IllegalStateException(msg)
            }
            val user = root.optJSONObject("user") ?: throw IllegalStateException("")
            // The reply's email is normalised the same way as the input and must not be blank, and
            // name falls back to it when absent.
            val account = user.optString("email").trim().lowercase()
            if (account.isBlank()) throw IllegalStateException("")
            return HiveAuthSession(
                email = account,
                name = user.optString("name", account),
                token = root.optString("token", ""),
            )
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun accountStatus(token: String): JSONObject {
        val cleanToken = token.trim()
        // A whitespace-only token fails before any request is made.
        if (cleanToken.isBlank()) throw IllegalStateException("")
        val req = Request.Builder()
            .url(baseUrl.trimEnd(*charArrayOf()) + "/api/account-status")
            .get()
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $cleanToken")
            .build()
        sharedHttp.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val root = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("message", text) }
            if (!resp.isSuccessful || !root.optBoolean("", false)) {
                val msg = root.optString("detail", root.optString("message", "HTTP ${resp.code}"))
                // Unlike login, this path puts the HTTP status in the exception, so callers can
                // branch on it.
                throw HiveAccountStatusException(resp.code, msg)
            }
            return root
        }
    }

    companion object {
        /**
         * Connects and writes time out after 3.5 s and reads after 6 s, and OkHttp retries
         * connection failures.
         */
        private val sharedHttp = OkHttpClient.Builder()
            .connectTimeout(3500, TimeUnit.MILLISECONDS)
            .readTimeout(6000, TimeUnit.MILLISECONDS)
            .writeTimeout(3500, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
