/*
 * Keeps an append-only SQLite log of execution records, keyed by device and event, in which each
 * row's hash covers the previous row's hash. State is never stored directly: every query replays
 * the rows in insertion order to rebuild it. A non-dry-run execution_ack opens an event, and any
 * closing record type ends it. From this replay the class derives pending notional, pending
 * counts, the duplicate-guard decision and settlement candidates. Rows must be written through
 * append so that the chain stays intact. The export methods read the newest rows, filter them, and
 * return them oldest first.
 */
package cn.privatra.btcexecutor.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cn.privatra.btcexecutor.util.utcNowIso
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens a single database file at schema version 1 with the default cursor factory.
 */
class LedgerStore(context: Context) : SQLiteOpenHelper(
    context,
    "btc_executor_ledger.db",
    null,
    1,
) {
    companion object {
        /**
         * Pending and settlement queries drop an event once any row of one of these types exists
         * for its id, whether that row comes before or after the ack.
         */
        private val CLOSING_RECORD_TYPES = setOf(
            "execution_finalized",
            "execution_open_missing",
            "execution_settlement_unknown",
            "manual_closed",
        )
        /**
         * Used by liveDuplicateDecision: a started event with no order_attempt row becomes
         * retryable once this many seconds have passed since its first execution_started row.
         */
        private const val STARTED_NO_ATTEMPT_RETRY_AFTER_SECONDS = 45L
    }

    /**
     * All record kinds share one table; event_id and device_id may be null, and the two indexes
     * serve the per-device and per-event scans below.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE ledger_events(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              record_type TEXT NOT NULL,
              event_id TEXT,
              device_id TEXT,
              recorded_at TEXT NOT NULL,
              payload_json TEXT NOT NULL,
              previous_hash TEXT NOT NULL,
              record_hash TEXT NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_ledger_event_id ON ledger_events(event_id)")
        db.execSQL("CREATE INDEX idx_ledger_device_id ON ledger_events(device_id)")
    }

    /**
     * The schema stays at version 1, and upgrades run no migration steps.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * The hash covers the record type, timestamp and payload, but not event_id or device_id. The
     * returned hash becomes the previous hash for the next append, so lastHash must be read before
     * the insert.
     */
    fun append(recordType: String, eventId: String?, deviceId: String?, payload: JSONObject): String {
        val previous = lastHash()
        val recordedAt = utcNowIso()
        val canonical = JSONObject()
            .put("record_type", recordType)
            .put("recorded_at", recordedAt)
            .put("payload", payload)
            .toString()
        // Each record's hash chains over the previous record's hash.
        val hash = sha256("$previous\n$canonical")
        writableDatabase.insert(
            "ledger_events",
            null,
            ContentValues().apply {
                put("record_type", recordType)
                put("event_id", eventId)
                put("device_id", deviceId)
                put("recorded_at", recordedAt)
                put("payload_json", payload.toString())
                put("previous_hash", previous)
                put("record_hash", hash)
            },
        )
        return hash
    }

    /**
     * Sums executed_notional over live acks whose event has no closing row. Example: ack A with
     * 5.0, ack B with 3.0, then manual_closed for A gives 3.0. A later ack for the same event
     * replaces the earlier amount, and an ack without executed_notional contributes 0.0.
     */
    fun pendingNotional(deviceId: String): Double {
        val opened = LinkedHashMap<String, Double>()
        val closed = LinkedHashSet<String>()
        readableDatabase.rawQuery(
            "SELECT record_type,event_id,payload_json FROM ledger_events WHERE device_id=? ORDER BY id ASC",
            arrayOf(deviceId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val recordType = cursor.getString(0)
                // Rows without an event_id are skipped, because both opening and closing are keyed
                // by it.
                val eventId = cursor.getString(1) ?: continue
                // The payload is parsed directly, so a payload_json that is not valid JSON makes
                // JSONObject throw out of this method.
                val payload = JSONObject(cursor.getString(2))
                when (recordType) {
                    "execution_ack" -> {
                        if (!payload.optBoolean("dry_run", false)) {
                            opened[eventId] = payload.optDouble("executed_notional", 0.0)
                        }
                    }
                    in CLOSING_RECORD_TYPES -> closed += eventId
                }
            }
        }
        return opened.filterKeys { it !in closed }.values.sum()
    }

    /**
     * Counts distinct event ids that have a non-dry-run ack and no closing row. Payloads are
     * parsed only for ack rows and through readablePayload, so an ack with an unreadable payload
     * still counts as opened, since null is not equal to true.
     */
    fun pendingEventCount(deviceId: String): Int {
        val opened = LinkedHashSet<String>()
        val closed = LinkedHashSet<String>()
        readableDatabase.rawQuery(
            "SELECT record_type,event_id,payload_json FROM ledger_events WHERE device_id=? ORDER BY id ASC",
            arrayOf(deviceId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val recordType = cursor.getString(0)
                val eventId = cursor.getString(1) ?: continue
                val payload = if (recordType == "execution_ack") readablePayload(cursor, 2) else null
                if (recordType == "execution_ack" && payload?.optBoolean("dry_run", false) != true) {
                    opened += eventId
                }
                if (recordType in CLOSING_RECORD_TYPES) {
                    closed += eventId
                }
            }
        }
        // Example: opened {A,B,C} minus closed {B,D} leaves {A,C}, giving 2.
        return (opened - closed).size
    }

    /**
     * Matches any execution_started or execution_ack row without inspecting the payload, so a
     * dry-run ack alone also returns true.
     */
    fun hasLiveExecutionStarted(eventId: String, deviceId: String): Boolean {
        readableDatabase.rawQuery(
            """
            SELECT 1 FROM ledger_events
            WHERE device_id=? AND event_id=? AND record_type IN ('execution_started','execution_ack')
            LIMIT 1
            """.trimIndent(),
            arrayOf(deviceId, eventId),
        ).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    /**
     * Only the newest ack counts: an earlier live ack followed by a later dry-run ack returns
     * false.
     */
    fun hasLiveAck(eventId: String, deviceId: String): Boolean {
        readableDatabase.rawQuery(
            "SELECT payload_json FROM ledger_events WHERE device_id=? AND event_id=? AND record_type='execution_ack' ORDER BY id DESC LIMIT 1",
            arrayOf(deviceId, eventId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            return !JSONObject(cursor.getString(0)).optBoolean("dry_run", false)
        }
    }

    /**
     * Replays every row for this device and event, then decides in a fixed priority. A live ack
     * means guard. No start means not started. A pre-submit failure with no retry_allowed row
     * means retry with that reason. A start older than 45 seconds with no order_attempt and no
     * retry_allowed row also means retry. Otherwise the event is guarded as in progress. A single
     * execution_retry_allowed row closes both retry paths, since each requires a count below 1.
     */
    fun liveDuplicateDecision(eventId: String, deviceId: String): LiveDuplicateDecision {
        var sawStarted = false
        var sawAck = false
        var sawOrderAttempt = false
        var retryAllowedCount = 0
        var retryableTerminalFailure = false
        var terminalFailureReason = ""
        var firstStartedAt: String? = null
        readableDatabase.rawQuery(
            "SELECT record_type,recorded_at,payload_json FROM ledger_events WHERE device_id=? AND event_id=? ORDER BY id ASC",
            arrayOf(deviceId, eventId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val recordType = cursor.getString(0)
                val recordedAt = cursor.getString(1)
                // An unreadable payload becomes an empty object, so type-only checks still run. An
                // order_attempt with an empty payload then counts as ok through the defaults.
                val payload = readablePayload(cursor, 2) ?: JSONObject()
                when (recordType) {
                    "execution_started" -> {
                        sawStarted = true
                        // Only the earliest start time is kept, so repeated execution_started rows
                        // do not reset the stale timer.
                        if (firstStartedAt == null) {
                            firstStartedAt = recordedAt
                        }
                    }
                    "execution_retry_allowed" -> retryAllowedCount += 1
                    "order_attempt" -> {
                        sawOrderAttempt = true
                        // A missing key defaults to true, so an attempt counts as failed only when
                        // both ok and raw_ok are present and false. For example, {"ok":false}
                        // alone still counts as ok.
                        val ok = payload.optBoolean("ok", true) || payload.optBoolean("raw_ok", true)
                        if (!ok && orderAttemptIsPreSubmit(payload)) {
                            // Once set, this flag stays set for the rest of the scan, and a later
                            // qualifying failure overwrites the stored reason.
                            retryableTerminalFailure = true
                            terminalFailureReason = payload.optString("detail", payload.optString("result", "order_attempt_failed"))
                        }
                    }
                    "execution_rejected" -> {
                        val reason = payload.optString("reason", "")
                        // event_page_not_ready always counts as retryable, while gui_order_failed
                        // counts only when its orders all show pre-submit failures.
                        if (reason == "event_page_not_ready" || (reason == "gui_order_failed" && guiOrderFailureIsPreSubmit(payload))) {
                            retryableTerminalFailure = true
                            terminalFailureReason = reason
                        }
                    }
                    "execution_ack" -> {
                        if (!payload.optBoolean("dry_run", false)) {
                            sawAck = true
                        }
                    }
                }
            }
        }
        // The ack check comes first, so a live ack blocks a retry even when failures were
        // recorded.
        if (sawAck) {
            return LiveDuplicateDecision(true, "local_duplicate_guard_after_ack")
        }
        if (!sawStarted) {
            return LiveDuplicateDecision(false, "not_started")
        }
        if (retryableTerminalFailure && retryAllowedCount < 1) {
            return LiveDuplicateDecision(
                false,
                terminalFailureReason.ifBlank { "retryable_terminal_failure" },
                true,
            )
        }
        // If the first start time does not parse, startedEpoch is null and the stale path never
        // fires. Example: started at epoch 1000 and now 1044 gives 44 < 45, so the event stays
        // guarded; at 1045 it becomes retryable.
        val startedEpoch = firstStartedAt?.let(::parseEpoch)
        val staleWithoutAttempt = !sawOrderAttempt &&
            startedEpoch != null &&
            Instant.now().epochSecond - startedEpoch >= STARTED_NO_ATTEMPT_RETRY_AFTER_SECONDS
        if (staleWithoutAttempt && retryAllowedCount < 1) {
            return LiveDuplicateDecision(
                false,
                "started_without_order_attempt_stale",
                true,
            )
        }
        return LiveDuplicateDecision(true, "local_duplicate_guard_after_started_in_progress")
    }

    /**
     * Returns the newest limit rows of every type as JSON lines, oldest first.
     */
    fun exportJsonl(limit: Int = 2000): String {
        return exportRows(limit)
    }

    /**
     * Same as exportJsonl, but limited to page-check, probe, attempt, rejection and reinitialize
     * rows; exportRows handles the over-fetch for the filter.
     */
    fun exportPageProbeJsonl(limit: Int = 500): String {
        return exportRows(
            limit,
            setOf(
                "execution_page_check",
                "silent_5u_probe",
                "dry_run_order_attempt",
                "order_attempt",
                "execution_rejected",
                "auto_reinitialize_attempt",
                "auto_reinitialize_failed",
            ),
        )
    }

    /**
     * Keeps rows whose type contains failed, skipped, rejected, unknown or error, plus the two
     * exact types listed. At most 4×limit of the newest rows are scanned, so fewer than limit may
     * come back even when older matches exist.
     */
    fun exportLastFailuresJsonl(limit: Int = 300): String {
        val result = mutableListOf<String>()
        // Over-fetch so that enough failure rows remain after filtering.
        readableDatabase.rawQuery(
            """
            SELECT id,record_type,event_id,device_id,recorded_at,payload_json,previous_hash,record_hash
            FROM ledger_events
            ORDER BY id DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf((limit * 4).toString()),
        ).use { cursor ->
            while (cursor.moveToNext() && result.size < limit) {
                val recordType = cursor.getString(1)
                // These are case-sensitive substring tests, so types such as
                // auto_reinitialize_failed and execution_settlement_unknown both match.
                if (recordType.contains("failed") ||
                    recordType.contains("skipped") ||
                    recordType.contains("rejected") ||
                    recordType.contains("unknown") ||
                    recordType.contains("error") ||
                    recordType in setOf("pending_unknown_skip", "account_status_transient_warning")
                ) {
                    result += rowToJson(cursor).toString()
                }
            }
        }
        // Rows are collected newest first and reversed here, so the output reads oldest first.
        return result.asReversed().joinToString("\n")
    }

    /**
     * Reads the newest limit rows and returns them in a JSONArray, oldest first.
     */
    fun recentEvents(limit: Int = 50): JSONArray {
        val result = JSONArray()
        readableDatabase.rawQuery(
            """
            SELECT id,record_type,event_id,device_id,recorded_at,payload_json,previous_hash,record_hash
            FROM ledger_events
            ORDER BY id DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString()),
        ).use { cursor ->
            val rows = mutableListOf<JSONObject>()
            while (cursor.moveToNext()) {
                rows += rowToJson(cursor)
            }
            for (row in rows.asReversed()) {
                result.put(row)
            }
        }
        return result
    }

    /**
     * Keeps candidates whose due time, which already includes the grace period, has been reached.
     */
    fun pendingSettlementCandidates(
        deviceId: String,
        nowEpochSeconds: Long,
        graceSeconds: Long,
    ): List<SettlementCandidate> {
        return buildSettlementCandidates(deviceId, nowEpochSeconds, graceSeconds)
            .filter { nowEpochSeconds >= it.dueAtEpochSeconds }
    }

    /**
     * Returns every open candidate, whether or not it is due.
     */
    fun openSettlementCandidates(
        deviceId: String,
        nowEpochSeconds: Long,
        graceSeconds: Long,
    ): List<SettlementCandidate> {
        return buildSettlementCandidates(deviceId, nowEpochSeconds, graceSeconds)
    }

    /**
     * With zero grace, the due time is the event time plus the horizon. Example: event epoch 1000
     * with horizon 10m gives a due time of 1600; with staleAfterSeconds 300, the candidate is
     * returned once now ≥ 1900, and results are ordered oldest due first.
     */
    fun staleCapacityCandidates(
        deviceId: String,
        nowEpochSeconds: Long,
        staleAfterSeconds: Long,
    ): List<SettlementCandidate> {
        return buildSettlementCandidates(deviceId, nowEpochSeconds, graceSeconds = 0L)
            .filter { nowEpochSeconds - it.dueAtEpochSeconds >= staleAfterSeconds }
            .sortedBy { it.dueAtEpochSeconds }
    }

    /**
     * Keeps candidates that are not yet due and have no post balance from the ack, the baseline or
     * the web report.
     */
    fun pendingSettlementBaselineCandidates(
        deviceId: String,
        nowEpochSeconds: Long,
        graceSeconds: Long,
    ): List<SettlementCandidate> {
        return buildSettlementCandidates(deviceId, nowEpochSeconds, graceSeconds)
            .filter { it.postBalance == null && nowEpochSeconds < it.dueAtEpochSeconds }
    }

    /**
     * Candidates without synced identities that were submitted at least minAgeSeconds ago. An
     * unparseable submittedAt is treated as now, so it passes only when minAgeSeconds ≤ 0, and it
     * sorts last.
     */
    fun pendingIdentityCandidates(
        deviceId: String,
        nowEpochSeconds: Long,
        minAgeSeconds: Long,
    ): List<SettlementCandidate> {
        return buildSettlementCandidates(deviceId, nowEpochSeconds, graceSeconds = 0L)
            .filter { it.openIdentitiesJson.isNullOrBlank() }
            .filter {
                val submittedEpoch = parseEpoch(it.submittedAt) ?: nowEpochSeconds
                submittedEpoch + minAgeSeconds <= nowEpochSeconds
            }
            .sortedBy { parseEpoch(it.submittedAt) ?: Long.MAX_VALUE }
    }

    /**
     * Replays the device's rows and keeps the latest payload per event for each record kind, since
     * later rows overwrite map entries. It then builds one candidate per live ack whose event has
     * no closing row, ordered by due time.
     */
    private fun buildSettlementCandidates(
        deviceId: String,
        nowEpochSeconds: Long,
        graceSeconds: Long,
    ): List<SettlementCandidate> {
        val started = LinkedHashMap<String, JSONObject>()
        val ack = LinkedHashMap<String, JSONObject>()
        val web = LinkedHashMap<String, JSONObject>()
        val baseline = LinkedHashMap<String, JSONObject>()
        val identity = LinkedHashMap<String, JSONObject>()
        val closed = LinkedHashSet<String>()
        readableDatabase.rawQuery(
            "SELECT record_type,event_id,recorded_at,payload_json FROM ledger_events WHERE device_id=? ORDER BY id ASC",
            arrayOf(deviceId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val recordType = cursor.getString(0)
                val eventId = cursor.getString(1) ?: continue
                val recordedAt = cursor.getString(2)
                // Rows with unreadable payloads are skipped entirely, so a closing row whose
                // payload cannot be parsed does not close its event.
                val payload = readablePayload(cursor, 3) ?: continue
                // The row time is stored inside the payload so it can serve as the last fallback
                // for both the event time and the submitted time.
                payload.put("_recorded_at", recordedAt)
                when (recordType) {
                    "execution_started" -> started[eventId] = payload
                    "execution_ack" -> if (!payload.optBoolean("dry_run", false)) ack[eventId] = payload
                    "web_trade_reported" -> web[eventId] = payload
                    "settlement_baseline" -> baseline[eventId] = payload
                    "execution_identity_synced" -> identity[eventId] = payload
                    in CLOSING_RECORD_TYPES -> closed += eventId
                }
            }
        }
        return ack.mapNotNull { (eventId, payload) ->
            if (eventId in closed) return@mapNotNull null
            val startPayload = started[eventId] ?: JSONObject()
            // The start payload is preferred over the ack; an event with no horizon in either is
            // dropped.
            val horizon = startPayload.optNonBlank("horizon") ?: payload.optNonBlank("horizon") ?: return@mapNotNull null
            // The event time comes from the first non-blank value in this order: start event_time,
            // ack event_time, start started_at, ack submitted_at, then the row time.
            val eventTime = (
                startPayload.optNonBlank("event_time")
                    ?: payload.optNonBlank("event_time")
                    ?: startPayload.optNonBlank("started_at")
                    ?: payload.optNonBlank("submitted_at")
                    ?: payload.optNonBlank("_recorded_at")
                ) ?: return@mapNotNull null
            val eventEpoch = parseEpoch(eventTime) ?: return@mapNotNull null
            // Only the horizons 10m, 30m and 1h produce candidates; any other value drops the
            // event.
            val horizonSeconds = horizonSeconds(horizon) ?: return@mapNotNull null
            // Example: event epoch 1000, horizon 30m and grace 60 give 1000 + 1800 + 60 = 2860.
            val dueAt = eventEpoch + horizonSeconds + graceSeconds
            // executed_notional is preferred, falling back to planned_notional; if neither is
            // present or the value is ≤ 0, the event is dropped.
            val planned = payload.optDouble("executed_notional", payload.optDouble("planned_notional", 0.0))
            if (planned <= 0.0) return@mapNotNull null
            val webPayload = web[eventId]
            val baselinePayload = baseline[eventId]
            val identityPayload = identity[eventId]
            val explicitPostBalance = payload.optNullableDouble("post_balance")
            val baselinePostBalance = baselinePayload?.optNullableDouble("post_balance")
            val webPostBalance = webReportedBalance(webPayload)
            // An explicit post_balance on the ack wins, then the baseline record, then the balance
            // from the web trade report.
            val postBalance = explicitPostBalance ?: baselinePostBalance ?: webPostBalance
            // The after-counts are tried first; an open_count_before value gets 1 added, so 2
            // becomes 3.
            val postOpenCount = payload.optNullableInt("post_open_count")
                ?: baselinePayload?.optNullableInt("post_open_count")
                ?: payload.optNullableInt("open_count_after")
                ?: payload.optNullableInt("open_count_before")?.plus(1)
                ?: startPayload.optNullableInt("open_count_before")?.plus(1)
            val entryPrice = identityPayload?.optNullableDouble("entry_price")
            val identities = identityPayload?.optJSONArray("identities")
            // When neither payload carries a bundle_id, one is built from the device, horizon and
            // event id.
            val bundleId = payload.optNonBlank("bundle_id")
                ?: startPayload.optNonBlank("bundle_id")
                ?: "binance-event:$deviceId:$horizon:$eventId"
            val orderAmounts = orderAmountsFromAck(payload, planned)
            val childOrders = childOrdersFromAck(payload, bundleId, planned)
            SettlementCandidate(
                eventId,
                startPayload.optNonBlank("strategy_id") ?: payload.optNonBlank("strategy_id") ?: "",
                horizon,
                eventTime,
                startPayload.optNonBlank("direction") ?: payload.optNonBlank("direction") ?: "",
                startPayload.optNonBlank("component_combo") ?: payload.optNonBlank("component_combo") ?: "",
                planned,
                payload.optNonBlank("submitted_at") ?: payload.optNonBlank("_recorded_at") ?: eventTime,
                postBalance,
                postOpenCount,
                dueAt,
                bundleId,
                orderAmounts,
                childOrders.toString(),
                entryPrice,
                identities?.toString(),
            )
        }.sortedBy { it.dueAtEpochSeconds }
    }

    /**
     * Takes the newest hash across all devices, so the chain is global rather than per device. An
     * empty table yields a string of 64 zeros, the same length as a hex SHA-256 digest.
     */
    private fun lastHash(): String {
        readableDatabase.rawQuery(
            "SELECT record_hash FROM ledger_events ORDER BY id DESC LIMIT 1",
            emptyArray(),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0)
            }
        }
        return "0".repeat(64)
    }

    /**
     * Returns null for a negative index or when the column text cannot be parsed as a JSON object.
     */
    private fun readablePayload(cursor: Cursor, index: Int): JSONObject? {
        if (index < 0) return null
        return runCatching { JSONObject(cursor.getString(index)) }.getOrNull()
    }

    /**
     * Accepts only text that Instant.parse takes as an ISO-8601 instant; anything else yields
     * null.
     */
    private fun parseEpoch(value: String): Long? {
        return runCatching { Instant.parse(value).epochSecond }.getOrNull()
    }

    private fun horizonSeconds(value: String): Long? {
        return when (value) {
            "10m" -> 10L * 60L
            "30m" -> 30L * 60L
            "1h" -> 60L * 60L
            else -> null
        }
    }

    /**
     * The balance is read from response.trade.balance, falling back to rawReportedBalance; a
     * missing trade object gives null.
     */
    private fun webReportedBalance(payload: JSONObject?): Double? {
        val trade = payload?.optJSONObject("response")?.optJSONObject("trade") ?: return null
        return trade.optNullableDouble("balance") ?: trade.optNullableDouble("rawReportedBalance")
    }

    /**
     * Entries may be objects, numbers or numeric strings. Objects with ok set to false, objects
     * without an amount, and non-positive values are skipped. Example:
     * [{"amount":2},{"amount":3,"ok":false},"1.5"] gives [2.0, 1.5]. If nothing usable remains,
     * the single fallback amount is used when it is positive.
     */
    private fun orderAmountsFromAck(payload: JSONObject, fallbackAmount: Double): List<Double> {
        val orders = payload.optJSONArray("orders")
            ?: return listOf(fallbackAmount).filter { it > 0.0 }
        val result = mutableListOf<Double>()
        for (i in 0 until orders.length()) {
            val value = orders.opt(i)
            val amount = when (value) {
                is JSONObject -> {
                    if (value.has("ok") && !value.optBoolean("ok", false)) {
                        Double.NaN
                    } else {
                        value.optDouble("amount", Double.NaN)
                    }
                }
                is Number -> value.toDouble()
                else -> value?.toString()?.toDoubleOrNull() ?: Double.NaN
            }
            if (!amount.isNaN() && amount > 0.0) {
                result += amount
            }
        }
        return if (result.isEmpty()) listOf(fallbackAmount).filter { it > 0.0 } else result
    }

    /**
     * Uses the same amount rules as orderAmountsFromAck. Each usable order is copied and given
     * bundle_id, parent_event_id, child_order_index and child_order_id unless it already has them,
     * and its amount is overwritten with the parsed value. Example: bundle B, second entry with no
     * index gives index 1 and id B:child:2.
     */
    private fun childOrdersFromAck(
        payload: JSONObject,
        bundleId: String,
        fallbackAmount: Double,
    ): JSONArray {
        val orders = payload.optJSONArray("orders")
        val result = JSONArray()
        if (orders != null) {
            for (i in 0 until orders.length()) {
                val value = orders.opt(i)
                val amount = when (value) {
                    is JSONObject -> {
                        if (value.has("ok") && !value.optBoolean("ok", false)) {
                            Double.NaN
                        } else {
                            value.optDouble("amount", Double.NaN)
                        }
                    }
                    is Number -> value.toDouble()
                    else -> value?.toString()?.toDoubleOrNull() ?: Double.NaN
                }
                if (amount.isNaN() || amount <= 0.0) {
                    continue
                }
                // Copying through toString keeps the ack payload held in the map unchanged; a bare
                // number or string becomes a new object holding only the amount.
                val order = (value as? JSONObject)?.let { JSONObject(it.toString()) } ?: JSONObject().put("amount", amount)
                val index = order.optInt("child_order_index", i)
                order.put("bundle_id", order.optString("bundle_id", bundleId))
                    .put("parent_event_id", order.optString("parent_event_id", payload.optString("event_id", "")))
                    .put("child_order_index", index)
                    .put("child_order_id", order.optString("child_order_id", "$bundleId:child:${index + 1}"))
                    .put("amount", amount)
                result.put(order)
            }
        }
        // When no order is usable, a single child at index 0 carries the whole fallback amount.
        if (result.length() == 0 && fallbackAmount > 0.0) {
            result.put(
                JSONObject()
                    .put("bundle_id", bundleId)
                    .put("child_order_id", "$bundleId:child:1")
                    .put("child_order_index", 0)
                    .put("amount", fallbackAmount),
            )
        }
        return result
    }

    /**
     * A null type set means no filtering and an exact limit; with a filter, 4×limit of the newest
     * rows are scanned.
     */
    private fun exportRows(limit: Int, recordTypes: Set<String>? = null): String {
        val rows = mutableListOf<String>()
        // When filtering by type, over-fetch so that enough matching rows remain.
        readableDatabase.rawQuery(
            """
            SELECT id,record_type,event_id,device_id,recorded_at,payload_json,previous_hash,record_hash
            FROM ledger_events
            ORDER BY id DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf((if (recordTypes == null) limit else limit * 4).toString()),
        ).use { cursor ->
            while (cursor.moveToNext() && rows.size < limit) {
                val recordType = cursor.getString(1)
                if (recordTypes != null && recordType !in recordTypes) continue
                rows += rowToJson(cursor).toString()
            }
        }
        return rows.asReversed().joinToString("\n")
    }

    /**
     * Expects the eight-column order used by the SELECTs above. An unreadable payload becomes an
     * empty object, and a null event or device id becomes JSON null.
     */
    private fun rowToJson(cursor: Cursor): JSONObject {
        val payload = readablePayload(cursor, 5) ?: JSONObject()
        return JSONObject()
            .put("id", cursor.getLong(0))
            .put("record_type", cursor.getString(1))
            .put("event_id", cursor.getString(2) ?: JSONObject.NULL)
            .put("device_id", cursor.getString(3) ?: JSONObject.NULL)
            .put("recorded_at", cursor.getString(4))
            .put("payload", payload)
            .put("previous_hash", cursor.getString(6))
            .put("record_hash", cursor.getString(7))
    }

    /**
     * Non-object entries are skipped. Any object that is ok, has a recorded confirm click, or has
     * a detail that is not pre-submit returns false. A non-empty array with no such object returns
     * true.
     */
    private fun guiOrderFailureIsPreSubmit(payload: JSONObject): Boolean {
        val orders = payload.optJSONArray("orders") ?: return false
        for (index in 0 until orders.length()) {
            val order = orders.optJSONObject(index) ?: continue
            if (order.optBoolean("ok", false)) {
                return false
            }
            if (order.optString("confirm_click_at", "").isNotBlank()) {
                return false
            }
            if (!preSubmitFailureDetail(order.optString("detail", ""))) {
                return false
            }
        }
        return orders.length() > 0
    }

    /**
     * A recorded confirm click rules out a pre-submit failure; otherwise the detail, or the result
     * when detail is missing, is checked against the prefixes.
     */
    private fun orderAttemptIsPreSubmit(payload: JSONObject): Boolean {
        if (payload.optString("confirm_click_at", "").isNotBlank()) {
            return false
        }
        return preSubmitFailureDetail(payload.optString("detail", payload.optString("result", "")))
    }

    /**
     * Prefix matching lets details carrying extra suffixes still qualify.
     */
    private fun preSubmitFailureDetail(detail: String): Boolean {
        return detail.startsWith("event_page_") ||
            detail.startsWith("horizon_button_not_found") ||
            detail.startsWith("amount_input_not_found") ||
            detail.startsWith("direction_controls_not_visible") ||
            detail.startsWith("confirm_dialog_not_found") ||
            detail.startsWith("confirm_button_not_clicked")
    }

    /**
     * Returns null for a missing or blank value.
     */
    private fun JSONObject.optNonBlank(key: String): String? {
        return optString(key, "").takeIf { it.isNotBlank() }
    }

    /**
     * Returns null for a missing key, JSON null, or a value optDouble cannot read as a number,
     * which it reports as NaN.
     */
    private fun JSONObject.optNullableDouble(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        val value = optDouble(key, Double.NaN)
        return value.takeIf { !it.isNaN() }
    }

    /**
     * Int.MIN_VALUE serves as the miss marker, so a stored value of exactly Int.MIN_VALUE also
     * reads as null.
     */
    private fun JSONObject.optNullableInt(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        val value = optInt(key, Int.MIN_VALUE)
        return value.takeIf { it != Int.MIN_VALUE }
    }

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes of the input.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
