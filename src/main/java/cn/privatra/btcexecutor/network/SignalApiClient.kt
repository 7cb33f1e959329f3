/*
 * Talks to the signal server over signed HTTP: it reads runtime policy and pending trade signals,
 * claims signals, and reports device registration, heartbeats, acknowledgements and rejections.
 * Every request is built by signedRequest, which adds an HMAC over method, path, body, timestamp
 * and nonce. It is then sent by one of two paths: requestJson retries across base URLs with
 * generous timeouts and throws on failure, while requestJsonFast makes one attempt per URL on a
 * tight client and returns a result object instead of throwing. Both paths try the last working
 * base URL first, remembered in a process-wide reference. Pending responses are parsed strictly by
 * parseSignals and the JSON helper extensions at the end, which reject any field of the wrong
 * type.
 */
package cn.privatra.btcexecutor.network

import cn.privatra.btcexecutor.BuildConfig
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.ClaimDecision
import cn.privatra.btcexecutor.data.DEFAULT_ORDER_FRACTION
import cn.privatra.btcexecutor.data.DEFAULT_SIGNAL_API_BASE_URL
import cn.privatra.btcexecutor.data.LiveSignal
import cn.privatra.btcexecutor.data.MAX_CONFIGURABLE_ORDER_FRACTION
import cn.privatra.btcexecutor.data.PendingProbe
import cn.privatra.btcexecutor.data.RiskLimits
import cn.privatra.btcexecutor.data.RuntimePolicy
import cn.privatra.btcexecutor.risk.CapitalSnapshotPolicy
import cn.privatra.btcexecutor.util.HmacSigner
import cn.privatra.btcexecutor.util.utcNowIso
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own; the HTTP clients and the remembered base URL live in the
 * companion, so all instances share them. settings supplies the client id, API secret and base URL
 * list, and deviceId and appVersion are stamped into headers and payloads.
 */
class SignalApiClient(
    private val settings: AppSettings,
    private val deviceId: String,
    private val appVersion: String = BuildConfig.VERSION_NAME,
) {
    /**
     * Content type for every non-GET body; GET requests are sent without a body, although an empty
     * body is still signed.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the raw parsed body of the health endpoint; failures surface as the exceptions
     * requestJson throws.
     */
    fun health(): JSONObject = requestJson("GET", "/health")

    fun policy(): RuntimePolicy {
        // A response without a policy object yields an empty object, so every field below falls
        // back to its default.
        val payload = requestJson("GET", "/runtime/policy").optJSONObject("policy") ?: JSONObject()
        val limits = payload.optJSONObject("limits") ?: JSONObject()
        val fractions = payload.optJSONObject("order_fractions") ?: JSONObject()
        // Each server value is clamped to a fixed range before use, so the server cannot widen
        // these local bounds. For example, poll_seconds 0.05 becomes 0.2, max_orders 10 becomes 5
        // and min_order_usdt 300 becomes 250, and a missing key takes the default shown.
        return RuntimePolicy(
            pollSeconds = payload.optDouble("poll_seconds", 0.2).coerceIn(0.2, 5.0),
            staleRejectSeconds = payload.optDouble("stale_reject_seconds", 120.0).coerceIn(5.0, 180.0),
            prepareEnabled = payload.optBoolean("prepare_enabled", false),
            orderFractions = mapOf(
                "" to fractions.optDouble("", 0.043).coerceIn(0.0, MAX_CONFIGURABLE_ORDER_FRACTION),
                "" to fractions.optDouble("", DEFAULT_ORDER_FRACTION).coerceIn(0.0, MAX_CONFIGURABLE_ORDER_FRACTION),
                "" to fractions.optDouble("", DEFAULT_ORDER_FRACTION).coerceIn(0.0, MAX_CONFIGURABLE_ORDER_FRACTION),
            ),
            limits = RiskLimits(
                maxSingleOrderUsdt = limits.optDouble("max_single_order_usdt", 250.0).coerceIn(5.0, 250.0),
                maxOpenNotionalUsdt = limits.optDouble("max_open_notional_usdt", 1250.0).coerceIn(5.0, 1250.0),
                maxSignalNotionalUsdt = limits.optDouble("max_signal_notional_usdt", 1250.0).coerceIn(5.0, 1250.0),
                minOrderUsdt = limits.optDouble("min_order_usdt", 5.0).coerceIn(5.0, 250.0),
                maxOrders = limits.optInt("max_orders", 5).coerceIn(1, 5),
            ),
            killSwitch = (payload.optJSONObject("android") ?: JSONObject()).optBoolean("kill_switch", false),
        )
    }

    /**
     * Registers this device under the given alias; recorded_at is taken from the device clock at
     * call time.
     */
    fun register(alias: String): JSONObject = requestJson(
        "POST",
        "/devices/register",
        JSONObject()
            .put("device_id", deviceId)
            .put("client_id", settings.clientId)
            .put("device_alias", alias)
            .put("app_version", appVersion)
            .put("registered_from", "android")
            .put("recorded_at", utcNowIso()),
    )

    /**
     * Adds the identity fields to the caller's own object and overwrites keys of the same name, so
     * the caller's payload is changed by this call.
     */
    fun heartbeat(payload: JSONObject): JSONObject {
        payload.put("device_id", deviceId)
        payload.put("client_id", settings.clientId)
        payload.put("app_version", appVersion)
        payload.put("recorded_at", utcNowIso())
        return requestJson("POST", "/devices/$deviceId/heartbeat", payload)
    }

    fun pending(): List<LiveSignal> {
        // Only the path without the query string is signed, so device_id in the query is not
        // covered by the signature. Unlike pendingProbeFast, this goes through the retrying path
        // and applies no server_time freshness check; a malformed envelope throws from
        // parseSignals.
        val payload = requestJson("GET", "/signals/pending?device_id=$deviceId", signPath = "/signals/pending")
        return parseSignals(payload)
    }

    /**
     * Turns one fast pending poll into one of three outcomes: Present with signals, EmptyVerified
     * when a fresh, well-formed envelope holds none, or Unknown for every failure. Callers can
     * therefore tell a confirmed empty queue from a failed look. It never throws: transport
     * errors, timeouts and schema errors from parseSignals are all caught and classified.
     */
    fun pendingProbeFast(): PendingProbe {
        val started = System.currentTimeMillis()
        return try {
            // Tries every base URL and accepts only a 200 whose server_time is fresh; if none
            // qualifies, the last response comes back.
            val response = requestJsonFast(
                method = "GET",
                pathWithQuery = "/signals/pending?device_id=$deviceId",
                signPath = "/signals/pending",
                tryFallback = true,
                requireFreshPending = true,
            )
            // Latency covers all URL attempts and is clamped at zero in case the wall clock moved
            // backwards.
            val latencyMs = (System.currentTimeMillis() - started).coerceAtLeast(0L)
            // Code 0 here means no HTTP response arrived, and the text then holds the failure
            // class and message from requestJsonFast. A non-JSON body leaves root null. Both cases
            // become Unknown with at most 240 characters of detail.
            if (response.code != 200 || response.root == null) {
                PendingProbe.Unknown("pending_http_${response.code}", response.text.take(240), latencyMs)
            } else {
                // Checked again because requestJsonFast returns the last 200 response even when
                // that response failed the freshness test on every URL.
                val freshness = pendingFreshness(response.root)
                if (!freshness.ok) {
                    PendingProbe.Unknown("pending_source_stale", freshness.detail, latencyMs)
                } else {
                    val signals = parseSignals(response.root)
                    if (signals.isEmpty()) {
                        PendingProbe.EmptyVerified(response.root.optString("server_time", ""), latencyMs)
                    } else {
                        PendingProbe.Present(signals, response.root.optString("server_time", ""), latencyMs)
                    }
                }
            }
        } catch (err: Throwable) {
            val latencyMs = (System.currentTimeMillis() - started).coerceAtLeast(0L)
            // For example, a timeout gives reason timeout, and a schema error gives
            // IllegalArgumentException with a message such as invalid_signal_schema:pred.
            PendingProbe.Unknown(classifyFailure(err), err.message ?: err.toString(), latencyMs)
        }
    }

    /**
     * Parses a pending envelope into signals or throws IllegalArgumentException. One bad item
     * fails the whole list, so no partial result is ever returned. The message names the failing
     * check: invalid_pending_envelope with the envelope part, or invalid_signal_schema with the
     * field key.
     */
    internal fun parseSignals(payload: JSONObject): List<LiveSignal> {
        val status = payload.opt("status") as? String
        // The status must be a string equal to the expected value; a missing or non-string status
        // also fails here.
        if (status != "") throw IllegalArgumentException("invalid_pending_envelope:status")
        val declaredCount = try {
            payload.requiredInt("count")
        } catch (err: Throwable) {
            throw IllegalArgumentException("invalid_pending_envelope:count", err)
        }
        val signals = payload.opt("signals") as? JSONArray
            ?: throw IllegalArgumentException("invalid_pending_envelope:signals")
        // The declared count must match the array length exactly; count 2 with three items is
        // rejected.
        if (declaredCount != signals.length()) throw IllegalArgumentException("invalid_pending_envelope:count_mismatch")
        return (0 until signals.length()).map { index ->
            val item = signals.opt(index) as? JSONObject
                ?: throw IllegalArgumentException("invalid_pending_envelope:signal_item")
            // Each required field must be present, non-null and of the exact JSON type; numbers
            // are not accepted as strings, or the other way round.
            val eventId = item.requiredString("event_id")
            val strategyId = item.requiredString("strategy_id")
            val horizon = item.requiredString("horizon")
            val eventTime = item.requiredString("event_time")
            val pred = item.requiredInt("pred")
            val direction = item.requiredString("direction")
            val componentCombo = item.requiredString("component_combo")
            val executable = item.requiredBoolean("executable")
            val observeOnly = item.requiredBoolean("observe_only")
            // Only signals that may actually trade must carry the full policy binding.
            val strategyPolicyBound = executable && !observeOnly
            // For signals that cannot trade, a missing or null binding field becomes an empty
            // string instead of failing.
            val layer = if (strategyPolicyBound) item.requiredString("signal_layer") else item.optionalString("signal_layer")
            val policyId = if (strategyPolicyBound) item.requiredString("policy_id") else item.optionalString("policy_id")
            val version = if (strategyPolicyBound) item.requiredString("policy_version") else item.optionalString("policy_version")
            val epoch = if (strategyPolicyBound) item.requiredString("policy_epoch_id") else item.optionalString("policy_epoch_id")
            // Without a signal_fingerprint, the fingerprint joins event, strategy, horizon,
            // direction and combo with pipes, e.g. e1|s1|h1|d1|c1.
            val defaultFingerprint = "$eventId|$strategyId|$horizon|$direction|$componentCombo"
            val fingerprint = item.optString("signal_fingerprint", defaultFingerprint)
            // Non-trading signals carry no capital fields and skip the capital snapshot check
            // entirely.
            if (!strategyPolicyBound) {
                return@map LiveSignal(
                    eventId = eventId,
                    strategyId = strategyId,
                    horizon = horizon,
                    eventTime = eventTime,
                    direction = direction,
                    componentCombo = componentCombo,
                    executable = executable,
                    observeOnly = observeOnly,
                    signalFingerprint = fingerprint,
                    pred = pred,
                    signalLayer = layer,
                    policyId = policyId,
                    policyVersion = version,
                    policyEpochId = epoch,
                )
            }
            // From here on, every capital and stake field is required, and any gap makes the whole
            // parse fail.
            val capitalVersion = item.requiredInt("capital_contract_version")
            val capitalPolicyId = item.requiredString("capital_policy_id")
            val capitalPolicyVersion = item.requiredString("capital_policy_version")
            val capitalEpoch = item.requiredString("capital_policy_epoch_id")
            val rawMultiplier = item.requiredDouble("stake_multiplier")
            val outcome = item.requiredString("stake_streak_outcome")
            val streakCount = item.requiredInt("stake_streak_count")
            val level = item.requiredInt("stake_streak_level")
            val sequence = item.requiredInt("stake_state_sequence")
            // The source event id must be present but may be null, which becomes an empty string.
            val sourceEventId = item.nullableString("stake_state_source_event_id")
            val source = item.requiredString("stake_outcome_source")
            val snapshotSignature = item.requiredString("capital_snapshot_signature")
            val executionSignatureAlgorithm = item.requiredString("execution_signature_alg")
            // Only the one expected algorithm name is accepted; any other value fails the parse
            // rather than being passed on.
            if (executionSignatureAlgorithm != "") {
                throw IllegalArgumentException("invalid_signal_schema:execution_signature_alg")
            }
            val executionSignature = item.requiredString("execution_signature_v2")
            // The decision takes the API secret, the snapshot signature, the built-in execution
            // public key and the execution signature together with every signal and capital field.
            // Its multiplier, verified flag and error are what the returned signal carries.
            val capitalDecision = CapitalSnapshotPolicy.evaluate(
                secret = settings.apiSecret,
                signature = snapshotSignature,
                executionPublicKeyDerB64 = BuildConfig.EXECUTION_SIGNAL_PUBLIC_KEY_B64,
                executionSignature = executionSignature,
                eventId = eventId,
                strategyId = strategyId,
                horizon = horizon,
                eventTime = eventTime,
                pred = pred,
                direction = direction,
                componentCombo = componentCombo,
                signalLayer = layer,
                strategyPolicyId = policyId,
                strategyPolicyVersion = version,
                strategyPolicyEpochId = epoch,
                executable = executable,
                observeOnly = observeOnly,
                capitalContractVersion = capitalVersion,
                capitalPolicyId = capitalPolicyId,
                capitalPolicyVersion = capitalPolicyVersion,
                capitalPolicyEpochId = capitalEpoch,
                rawMultiplier = rawMultiplier,
                streakOutcome = outcome,
                streakCount = streakCount,
                streakLevel = level,
                stateSequence = sequence,
                sourceEventId = sourceEventId,
                outcomeSource = source,
            )
            // stakeMultiplier comes from the capital decision, not from the raw stake_multiplier
            // value read above.
            return@map LiveSignal(
                eventId = eventId,
                strategyId = strategyId,
                horizon = horizon,
                eventTime = eventTime,
                direction = direction,
                componentCombo = componentCombo,
                executable = executable,
                observeOnly = observeOnly,
                signalFingerprint = fingerprint,
                pred = pred,
                signalLayer = layer,
                policyId = policyId,
                policyVersion = version,
                policyEpochId = epoch,
                capitalContractVersion = capitalVersion,
                stakeMultiplier = capitalDecision.multiplier,
                capitalPolicyId = capitalPolicyId,
                capitalPolicyVersion = capitalPolicyVersion,
                capitalPolicyEpochId = capitalEpoch,
                stakeStreakOutcome = outcome,
                stakeStreakCount = streakCount,
                stakeStreakLevel = level,
                stakeStateSequence = sequence,
                stakeStateSourceEventId = sourceEventId,
                stakeOutcomeSource = source,
                capitalSnapshotVerified = capitalDecision.verified,
                capitalSnapshotError = capitalDecision.error,
            )
        }
    }

    /**
     * Claims a signal through the retrying path with a default 30 s lease; non-retryable HTTP
     * errors throw.
     */
    fun claim(signal: LiveSignal, leaseMs: Int = 30000): JSONObject {
        return requestJson("POST", "/signals/${signal.eventId}/claim", baseSignalPayload(signal).put("lease_ms", leaseMs))
    }

    /**
     * Makes a single fast attempt against the preferred base URL only, with a default 800 ms
     * lease, and never throws. A 200 with status claimed gives Claimed, and a 200 with another
     * non-blank status gives Rejected with that status. 409, 410 or 423 give Rejected. Everything
     * else gives UnknownProceed, including a 200 with a blank status, a non-JSON body and
     * transport failures.
     */
    fun claimBestEffort(signal: LiveSignal, leaseMs: Int = 800): ClaimDecision {
        return try {
            val response = requestJsonFast(
                method = "POST",
                pathWithQuery = "/signals/${signal.eventId}/claim",
                payload = baseSignalPayload(signal).put("lease_ms", leaseMs),
                tryFallback = false,
                requireFreshPending = false,
            )
            // Transport failures arrive here as code 0 with no root, so a timeout, for example,
            // yields UnknownProceed with reason claim_http_0.
            val payload = response.root
                ?: return ClaimDecision.UnknownProceed("claim_http_${response.code}", response.text.take(240))
            val status = payload.optString("status", "")
            when {
                response.code == 200 && status == "claimed" -> ClaimDecision.Claimed(payload)
                response.code == 200 && status.isNotBlank() -> ClaimDecision.Rejected(status, payload)
                response.code in setOf(409, 410, 423) -> ClaimDecision.Rejected("claim_http_${response.code}", payload)
                else -> ClaimDecision.UnknownProceed("claim_http_${response.code}", response.text.take(240))
            }
        } catch (err: Throwable) {
            // Reached only by errors raised outside the HTTP call itself, such as while building
            // the payload, because requestJsonFast already turns call failures into code 0
            // responses.
            ClaimDecision.UnknownProceed(classifyFailure(err), err.message ?: err.toString())
        }
    }

    fun ackDevice(signal: LiveSignal, payload: JSONObject): JSONObject {
        // Caller keys are merged last, so they override any base field of the same name.
        return requestJson("POST", "/signals/${signal.eventId}/ack_device", baseSignalPayload(signal).merge(payload))
    }

    /**
     * Changes the caller's payload: reason is always set, while failure_class defaults to the
     * reason and outcome_class to execution_rejected, each only when absent. Example: reason
     * timeout with an empty payload sends failure_class timeout and outcome_class
     * execution_rejected.
     */
    fun rejectDevice(signal: LiveSignal, reason: String, payload: JSONObject = JSONObject()): JSONObject {
        payload.put("reason", reason)
        payload.put("failure_class", payload.optString("failure_class", reason))
        payload.put("outcome_class", payload.optString("outcome_class", "execution_rejected"))
        return requestJson("POST", "/signals/${signal.eventId}/reject_device", baseSignalPayload(signal).merge(payload))
    }

    /**
     * Builds the shared body for claim, ack and reject calls from the signal's fields plus client,
     * device and app identity. recorded_at is the time this body is built, not the time it is
     * sent.
     */
    private fun baseSignalPayload(signal: LiveSignal): JSONObject {
        return JSONObject()
            .put("client_id", settings.clientId)
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .put("event_id", signal.eventId)
            .put("horizon", signal.horizon)
            .put("event_time", signal.eventTime)
            .put("pred", signal.pred)
            .put("direction", signal.direction)
            .put("strategy_id", signal.strategyId)
            .put("component_combo", signal.componentCombo)
            .put("signal_layer", signal.signalLayer)
            .put("policy_id", signal.policyId)
            .put("policy_version", signal.policyVersion)
            .put("policy_epoch_id", signal.policyEpochId)
            .put("executable", signal.executable)
            .put("observe_only", signal.observeOnly)
            .put("signal_fingerprint", signal.signalFingerprint)
            .put("capital_contract_version", signal.capitalContractVersion)
            .put("capital_policy_id", signal.capitalPolicyId)
            .put("capital_policy_version", signal.capitalPolicyVersion)
            .put("capital_policy_epoch_id", signal.capitalPolicyEpochId)
            .put("stake_multiplier", signal.stakeMultiplier)
            .put("stake_streak_outcome", signal.stakeStreakOutcome)
            .put("stake_streak_count", signal.stakeStreakCount)
            .put("stake_streak_level", signal.stakeStreakLevel)
            .put("stake_state_sequence", signal.stakeStateSequence)
            .put("stake_state_source_event_id", signal.stakeStateSourceEventId)
            .put("stake_outcome_source", signal.stakeOutcomeSource)
            .put("capital_snapshot_verified", signal.capitalSnapshotVerified)
            .put("capital_snapshot_error", signal.capitalSnapshotError)
            .put("recorded_at", utcNowIso())
    }

    /**
     * ackPath, rejectPath, ackPayload and rejectPayload yield the same path and body that
     * ackDevice and rejectDevice send, without sending them; postOutbox posts such a pair through
     * requestJson.
     */
    fun ackPath(signal: LiveSignal): String = "/signals/${signal.eventId}/ack_device"

    fun rejectPath(signal: LiveSignal): String = "/signals/${signal.eventId}/reject_device"

    fun ackPayload(signal: LiveSignal, payload: JSONObject): JSONObject {
        // The caller's payload is copied through its string form before merging, so, unlike with
        // ackDevice, the caller's object is left unchanged.
        return baseSignalPayload(signal).merge(JSONObject(payload.toString()))
    }

    fun rejectPayload(signal: LiveSignal, reason: String, payload: JSONObject = JSONObject()): JSONObject {
        // Works on a copy, so unlike rejectDevice the caller's payload is not modified; the
        // defaults are read from the original, which gives the same values.
        val body = JSONObject(payload.toString())
            .put("reason", reason)
            .put("failure_class", payload.optString("failure_class", reason))
            .put("outcome_class", payload.optString("outcome_class", "execution_rejected"))
        return baseSignalPayload(signal).merge(body)
    }

    /**
     * The signature covers the full path given here, including any query, and its timestamp is
     * taken at send time, while recorded_at inside a prebuilt body keeps the build time.
     */
    fun postOutbox(path: String, payload: JSONObject): JSONObject = requestJson("POST", path, payload)

    /**
     * Tries each base URL in preferred order, up to two attempts each, and returns the first
     * successful body parsed as JSON. I/O errors and the retryable statuses move on to the next
     * attempt, while any other HTTP error throws at once and skips the remaining URLs. A 2xx body
     * that is not valid JSON throws from the JSONObject constructor and is not retried.
     */
    private fun requestJson(
        method: String,
        pathWithQuery: String,
        payload: JSONObject? = null,
        signPath: String = pathWithQuery,
    ): JSONObject {
        // A missing payload is signed and sent as an empty body.
        val body = payload?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        var lastError: Exception? = null
        preferredBaseUrls().forEach { baseUrl ->
            for (attempt in 0 until 2) {
                // The request is signed again on every attempt, so each try has a fresh timestamp
                // and nonce.
                val request = signedRequest(baseUrl, method, pathWithQuery, body, signPath)
                try {
                    sharedHttp.newCall(request).execute().use { response ->
                        val text = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            lastError = IllegalStateException("HTTP ${response.code}: $text")
                            // Server errors, timeouts and rate limits are retried; other HTTP errors fail at once.
                            if (response.code >= 500 || response.code == 408 || response.code == 429) {
                                // Leaves only the use block; control then falls through to the
                                // back-off sleep and the next attempt.
                                return@use
                            }
                            // IllegalStateException is not an IOException, so this escapes the
                            // catch below and ends the whole call.
                            throw lastError as Exception
                        }
                        // Remembered so that later calls from any instance try this URL first.
                        activeBaseUrl.set(baseUrl)
                        return JSONObject(text)
                    }
                } catch (err: IOException) {
                    lastError = err
                }
                // Back-off grows with each attempt: 180 ms after the first and 360 ms after the
                // second, both under the 420 ms cap. It also runs before moving to the next URL,
                // so with two URLs that both fail, the sleeps total 1080 ms.
                Thread.sleep(minOf(180L * (attempt + 1), 420L))
            }
        }
        // Throws the last recorded error, HTTP or I/O, once every URL and attempt has failed.
        throw lastError ?: IllegalStateException("request_failed")
    }

    /**
     * Unlike requestJson, this never throws for call failures and makes one attempt per URL on the
     * fast client. A candidate succeeds only on a 200 with a JSON root and, when
     * requireFreshPending is set, a fresh server_time. A client error other than 408 or 429
     * returns at once without trying further URLs; anything else moves on, and the last response
     * is returned if none succeed.
     */
    private fun requestJsonFast(
        method: String,
        pathWithQuery: String,
        payload: JSONObject? = null,
        signPath: String = pathWithQuery,
        tryFallback: Boolean = true,
        requireFreshPending: Boolean = false,
    ): FastJsonResponse {
        val body = payload?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        // Without fallback, only the first preferred URL is tried, which is the remembered active
        // URL when that is still a candidate.
        val candidates = preferredBaseUrls().let { if (tryFallback) it else listOf(it.first()) }
        var lastResponse: FastJsonResponse? = null
        for (baseUrl in candidates) {
            val response = try {
                requestJsonFastSingle(baseUrl, method, pathWithQuery, body, signPath)
            } catch (err: Throwable) {
                // A call failure becomes code 0 with text such as timeout:message, so callers
                // handle it like any other non-200 response.
                FastJsonResponse(0, classifyFailure(err) + ":" + (err.message ?: err.javaClass.simpleName), null, baseUrl)
            }
            lastResponse = response
            if (response.code == 200 && response.root != null && (!requireFreshPending || pendingFreshness(response.root).ok)) {
                activeBaseUrl.set(baseUrl)
                return response
            }
            if (response.code in 400..499 && response.code != 408 && response.code != 429) {
                return response
            }
        }
        // lastResponse is null here only when there were no candidates.
        return lastResponse ?: FastJsonResponse(0, "no_signal_endpoint", null, "")
    }

    /**
     * Performs one call on the fast client. A body that is not a JSON object gives a null root
     * instead of an error, while transport errors propagate to requestJsonFast.
     */
    private fun requestJsonFastSingle(
        baseUrl: String,
        method: String,
        pathWithQuery: String,
        body: ByteArray,
        signPath: String,
    ): FastJsonResponse {
        val request = signedRequest(baseUrl, method, pathWithQuery, body, signPath)
        fastHttp.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val root = try { JSONObject(text) } catch (_: Throwable) { null }
            return FastJsonResponse(response.code, text, root, baseUrl)
        }
    }

    /**
     * The HMAC covers the method, signPath, body bytes, the timestamp in epoch seconds, a random
     * nonce and contract version 2, the same version sent in X-Signal-Contract. signPath may
     * differ from the URL path; for pending polls, the query string is left out of the signature.
     */
    private fun signedRequest(
        baseUrl: String,
        method: String,
        pathWithQuery: String,
        body: ByteArray,
        signPath: String,
    ): Request {
        val timestamp = Instant.now().epochSecond.toString()
        val nonce = UUID.randomUUID().toString()
        val signature = HmacSigner.sign(settings.apiSecret, method, signPath, body, timestamp, nonce, "2")
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + pathWithQuery)
            .header("X-Timestamp", timestamp)
            .header("X-Nonce", nonce)
            .header("X-Signature", signature)
            .header("X-Client-Id", settings.clientId)
            .header("X-Device-Id", deviceId)
            .header("X-App-Version", appVersion)
            .header("X-Signal-Contract", "2")
        // GET requests carry no body; every other method sends the signed bytes as JSON.
        return if (method == "GET") builder.get().build() else builder.method(method, body.toRequestBody(jsonType)).build()
    }

    /**
     * Moves the remembered URL to the front when it is still among the candidates; for example,
     * candidates A, B with B active give B, A. A stale or missing active URL leaves the configured
     * order.
     */
    private fun preferredBaseUrls(): List<String> {
        val candidates = endpointCandidates()
        val active = activeBaseUrl.get()
        if (!active.isNullOrBlank() && candidates.contains(active)) {
            return listOf(active) + candidates.filterNot { it == active }
        }
        return candidates
    }

    private fun endpointCandidates(): List<String> {
        val raw = listOf(settings.apiBaseUrl, DEFAULT_SIGNAL_API_BASE_URL)
            .joinToString(",")
        val out = linkedSetOf<String>()
        raw.split(',')
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("http://") || it.startsWith("https://") }
            .forEach { out.add(it) }
        // If nothing passes the filter, the default is split without trimming or filtering.
        return if (out.isEmpty()) DEFAULT_SIGNAL_API_BASE_URL.split(",") else out.toList()
    }

    /**
     * code is the HTTP status, or 0 when no response arrived; root is null when the body is not a
     * JSON object.
     */
    private data class FastJsonResponse(
        val code: Int,
        val text: String,
        val root: JSONObject?,
        val baseUrl: String,
    )

    /**
     * ok tells whether server_time passed the check; detail holds the measured age or the reason
     * it failed.
     */
    private data class FreshnessCheck(
        val ok: Boolean,
        val detail: String,
    )

    /**
     * Compares the response's server_time, an ISO-8601 instant, with the device clock, using the
     * absolute difference so that skew in either direction counts. Example: a server_time 20 s
     * ahead or behind gives age 20000 ms, over the 15000 ms limit, so the response is stale; 3 s
     * passes.
     */
    private fun pendingFreshness(root: JSONObject): FreshnessCheck {
        val serverTime = root.optString("server_time", "")
        if (serverTime.isBlank()) return FreshnessCheck(false, "missing_server_time")
        return try {
            val serverInstant = Instant.parse(serverTime)
            val ageMs = Math.abs(Duration.between(serverInstant, Instant.now()).toMillis())
            if (ageMs <= PENDING_SERVER_TIME_MAX_AGE_MS) FreshnessCheck(true, "age_ms=$ageMs")
            else FreshnessCheck(false, "server_time_age_ms=$ageMs")
        } catch (_: DateTimeParseException) {
            // Unparseable times are reported with at most 48 characters of the raw value.
            FreshnessCheck(false, "bad_server_time:${serverTime.take(48)}")
        }
    }

    /**
     * SocketTimeoutException is itself an InterruptedIOException, which is also what OkHttp's call
     * timeout raises, so both map to timeout. Other I/O errors map to io_exception, and anything
     * else maps to its simple class name, or to unknown when that name is blank, as for anonymous
     * classes.
     */
    private fun classifyFailure(err: Throwable): String {
        return when (err) {
            is SocketTimeoutException,
            is InterruptedIOException -> "timeout"
            is IOException -> "io_exception"
            else -> err.javaClass.simpleName.ifBlank { "unknown" }
        }
    }

    companion object {
        /**
         * Client for requestJson: 2.5 s connect and read timeouts, plus OkHttp's own retry on
         * connection failure on top of the manual retries.
         */
        private val sharedHttp = OkHttpClient.Builder()
            .connectTimeout(2500, TimeUnit.MILLISECONDS)
            .readTimeout(2500, TimeUnit.MILLISECONDS)
            .writeTimeout(2000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()

        /**
         * Client for requestJsonFast: the whole call, including connect, write and read, is capped
         * at 800 ms, and OkHttp does not retry on its own.
         */
        private val fastHttp = OkHttpClient.Builder()
            .callTimeout(800, TimeUnit.MILLISECONDS)
            .connectTimeout(500, TimeUnit.MILLISECONDS)
            .readTimeout(650, TimeUnit.MILLISECONDS)
            .writeTimeout(500, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()

        /**
         * Because it lives in the companion, the remembered working URL is shared by every client
         * instance in the process and is updated atomically.
         */
        private val activeBaseUrl = AtomicReference<String?>(null)
        /**
         * Largest allowed absolute gap between server_time and the device clock before a pending
         * response counts as stale.
         */
        private const val PENDING_SERVER_TIME_MAX_AGE_MS = 15_000L
    }
}

/**
 * Shallow merge: each key of other overwrites the same key here, nested objects are shared rather
 * than copied, and the receiver is returned for chaining.
 */
private fun JSONObject.merge(other: JSONObject): JSONObject {
    val keys = other.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, other.get(key))
    }
    return this
}

private fun JSONObject.requiredString(key: String): String {
    // The value must already be a JSON string; a number or boolean is rejected rather than
    // converted.
    if (!has(key) || isNull(key) || get(key) !is String) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return getString(key)
}

// The key must be present; an explicit null maps to an empty string.
private fun JSONObject.nullableString(key: String): String {
    // Unlike optionalString, an absent key is an error here.
    if (!has(key)) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    if (isNull(key)) {
        return ""
    }
    if (get(key) !is String) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return getString(key)
}

// A missing or null key maps to an empty string.
private fun JSONObject.optionalString(key: String): String {
    // A present value of any other type still fails.
    if (has(key) && !isNull(key)) {
        if (get(key) !is String) {
            throw IllegalArgumentException("invalid_signal_schema:$key")
        }
        return getString(key)
    }
    return ""
}

// Accepts only integral JSON numbers that fit into an Int.
private fun JSONObject.requiredInt(key: String): Int {
    if (!has(key) || isNull(key)) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    val value = get(key)
    // Fractional numbers such as 3.5, numeric strings and booleans are rejected; a large integer
    // such as 3000000000 arrives as a Long and fails the range check below.
    val longValue = when (value) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    if (longValue !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return longValue.toInt()
}

private fun JSONObject.requiredDouble(key: String): Double {
    // Any JSON number is accepted, integral or not, so 2 and 2.5 both pass; strings are rejected
    // even when numeric.
    if (!has(key) || isNull(key) || get(key) !is Number) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return (get(key) as Number).toDouble()
}

private fun JSONObject.requiredBoolean(key: String): Boolean {
    // Only a real JSON true or false passes; the strings true and false are rejected.
    if (!has(key) || isNull(key) || get(key) !is Boolean) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return getBoolean(key)
}
