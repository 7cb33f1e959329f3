/*
 * Keeps a local SQLite queue of outgoing requests so they can be retried until delivered. enqueue
 * stores each request as a pending row and drops duplicates by idempotency key. A sender calls due
 * to fetch pending rows whose retry time has passed, oldest first, then reports each result
 * through markDelivered or markFailed. markFailed either reschedules the row with a growing delay
 * or parks it as failed for good. exportJsonl and summary read the same table for diagnostics, and
 * the export masks payload fields with sensitive-looking names.
 */
package cn.privatra.btcexecutor.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class OutboxStore(context: Context) : SQLiteOpenHelper(context, "btc_executor_outbox.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE outbox_items(
              id TEXT PRIMARY KEY,
              type TEXT NOT NULL,
              channel TEXT NOT NULL,
              method TEXT NOT NULL,
              path TEXT NOT NULL,
              payload_json TEXT NOT NULL,
              idempotency_key TEXT NOT NULL UNIQUE,
              status TEXT NOT NULL,
              attempt_count INTEGER NOT NULL DEFAULT 0,
              next_attempt_at_ms INTEGER NOT NULL DEFAULT 0,
              last_error TEXT,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Matches the filter in due, which selects rows by status and then by a next_attempt_at_ms
        // upper bound.
        db.execSQL("CREATE INDEX idx_outbox_due ON outbox_items(status,next_attempt_at_ms)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Returns false when a row with the same idempotency key already exists, because
     * CONFLICT_IGNORE makes the insert return -1 instead of throwing. Repeated enqueues of one
     * logical request therefore store it only once.
     */
    fun enqueue(type: String, channel: String, path: String, payload: JSONObject, idempotencyKey: String, method: String = "POST"): Boolean {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("id", UUID.randomUUID().toString())
            put("type", type)
            put("channel", channel)
            put("method", method)
            put("path", path)
            put("payload_json", payload.toString())
            put("idempotency_key", idempotencyKey)
            put("status", "pending")
            put("attempt_count", 0)
            // A new row is due at once, since due selects rows with next_attempt_at_ms at or below
            // the current time.
            put("next_attempt_at_ms", now)
            put("created_at_ms", now)
            put("updated_at_ms", now)
        }
        return writableDatabase.insertWithOnConflict("outbox_items", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /**
     * Rows marked delivered or permanently failed are never returned, because only the 'pending'
     * status passes the filter.
     */
    fun due(limit: Int = 8, nowMs: Long = System.currentTimeMillis()): List<OutboxItem> {
        val out = mutableListOf<OutboxItem>()
        readableDatabase.rawQuery(
            """
            SELECT id,type,channel,method,path,payload_json,idempotency_key,attempt_count
            FROM outbox_items
            WHERE status='pending' AND next_attempt_at_ms<=?
            ORDER BY created_at_ms ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(nowMs.toString(), limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                out += OutboxItem(
                    id = cursor.getString(0),
                    type = cursor.getString(1),
                    channel = cursor.getString(2),
                    method = cursor.getString(3),
                    path = cursor.getString(4),
                    payload = JSONObject(cursor.getString(5)),
                    idempotencyKey = cursor.getString(6),
                    attemptCount = cursor.getInt(7),
                )
            }
        }
        return out
    }

    /**
     * Only the status and timestamp change, and the attempt count is kept for the export.
     */
    fun markDelivered(id: String) {
        writableDatabase.update(
            "outbox_items",
            ContentValues().apply {
                put("status", "delivered")
                put("updated_at_ms", System.currentTimeMillis())
            },
            "id=?",
            arrayOf(id),
        )
    }

    /**
     * The backoff delay is computed from the attempt count stored before this failure, and the
     * count is then raised by one.
     */
    fun markFailed(id: String, error: String, permanent: Boolean = false) {
        val now = System.currentTimeMillis()
        // A permanent failure gets Long.MAX_VALUE and the 'failed' status, so due never selects
        // the row again.
        val next = if (permanent) Long.MAX_VALUE else now + nextDelayMs(id)
        writableDatabase.update(
            "outbox_items",
            ContentValues().apply {
                put("status", if (permanent) "failed" else "pending")
                // This reads the count in a separate query rather than incrementing it inside the
                // UPDATE statement.
                put("attempt_count", attemptCount(id) + 1)
                put("next_attempt_at_ms", next)
                // Long error texts are cut to their first 500 characters before storage.
                put("last_error", error.take(500))
                put("updated_at_ms", now)
            },
            "id=?",
            arrayOf(id),
        )
    }

    private fun attemptCount(id: String): Int =
        readableDatabase.rawQuery("SELECT attempt_count FROM outbox_items WHERE id=?", arrayOf(id)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    /**
     * The delay doubles with each stored attempt, starting at 1 s. With 0 attempts it is 1000 ms
     * plus jitter. With 5 attempts it is 32000 ms plus jitter. From 6 attempts, 64000 ms already
     * exceeds the 60000 ms cap.
     */
    private fun nextDelayMs(id: String): Long {
        val attempt = attemptCount(id).coerceAtMost(8)
        val base = 1_000L * (1L shl attempt)
        // The mask keeps the low 11 bits, so the jitter is 0 to 2047 ms. It is derived from the
        // id, so it is the same on every retry of one row.
        val jitter = (id.hashCode().toLong() and 0x7FF)
        return (base + jitter).coerceAtMost(60_000L)
    }

    fun exportJsonl(limit: Int = 300): String {
        val lines = mutableListOf<String>()
        readableDatabase.rawQuery(
            """
            SELECT id,type,channel,method,path,payload_json,idempotency_key,status,attempt_count,next_attempt_at_ms,last_error,created_at_ms,updated_at_ms
            FROM outbox_items
            ORDER BY created_at_ms DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A payload that fails to parse is exported as an empty object instead of aborting
                // the whole export.
                val storedPayload = runCatching { JSONObject(cursor.getString(5)) }.getOrElse { JSONObject() }
                lines += JSONObject()
                    .put("id", cursor.getString(0))
                    .put("type", cursor.getString(1))
                    .put("channel", cursor.getString(2))
                    .put("method", cursor.getString(3))
                    .put("path", cursor.getString(4))
                    .put("payload", redactPayload(storedPayload))
                    .put("idempotency_key", cursor.getString(6))
                    .put("status", cursor.getString(7))
                    .put("attempt_count", cursor.getInt(8))
                    .put("next_attempt_at_ms", cursor.getLong(9))
                    .put("last_error", cursor.getString(10) ?: JSONObject.NULL)
                    .put("created_at_ms", cursor.getLong(11))
                    .put("updated_at_ms", cursor.getLong(12))
                    .toString()
            }
        }
        // The query takes the newest rows, and reversing them prints that window oldest first.
        // With 500 rows and limit 300, rows 201 to 500 appear in creation order.
        return lines.asReversed().joinToString("\n")
    }

    fun summary(): JSONObject {
        val statuses = JSONObject()
        val types = JSONObject()
        // Each (status, type) group is added to both maps. For example, (pending, order, 3) and
        // (pending, cancel, 2) give byStatus pending = 5.
        readableDatabase.rawQuery("SELECT status,type,COUNT(*) FROM outbox_items GROUP BY status,type", emptyArray()).use { cursor ->
            while (cursor.moveToNext()) {
                val status = cursor.getString(0)
                val type = cursor.getString(1)
                val count = cursor.getInt(2)
                statuses.put(status, statuses.optInt(status, 0) + count)
                types.put(type, types.optInt(type, 0) + count)
            }
        }
        return JSONObject().put("byStatus", statuses).put("byType", types)
    }

    /**
     * A field is masked when its name contains secret, token, password or key in any case, so both
     * apiKey and monkey become "***". A matching field loses its whole value, even a nested
     * object.
     */
    private fun redactPayload(value: JSONObject): JSONObject {
        val copy = JSONObject()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = value.opt(key)
            copy.put(
                key,
                if (key.contains("secret", ignoreCase = true) || key.contains("token", ignoreCase = true) ||
                    key.contains("password", ignoreCase = true) || key.contains("key", ignoreCase = true)
                ) "***"
                else when (item) {
                    is JSONObject -> redactPayload(item)
                    is JSONArray -> redactArray(item)
                    else -> item
                },
            )
        }
        return copy
    }

    /**
     * Objects inside an array are masked with the same name rules, and any other element is copied
     * as it is.
     */
    private fun redactArray(value: JSONArray): JSONArray {
        val copy = JSONArray()
        for (index in 0 until value.length()) {
            copy.put(
                when (val item = value.opt(index)) {
                    is JSONObject -> redactPayload(item)
                    else -> item
                },
            )
        }
        return copy
    }
}
