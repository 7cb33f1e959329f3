/*
 * Tracks each anomaly code through consecutive abnormal and healthy observations, so that an
 * anomaly turns active only after repeated abnormal readings and clears only after repeated
 * healthy ones. All state lives in an in-memory map, loaded once from a JSON string in
 * SharedPreferences when the tracker is built and written back in full after every observation.
 * observe returns a transition only when a code's active flag flips, and null otherwise.
 */
package cn.privatra.btcexecutor.data

import android.content.Context
import android.content.SharedPreferences

import java.time.Instant
import java.util.Locale

import org.json.JSONObject

class OperationalAnomalyTracker(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val states = mutableMapOf<String, State>()

    init {
        // Missing or unparseable stored JSON falls back to an empty object, so the tracker starts
        // with no state.
        val root = runCatching {
            JSONObject(preferences.getString(STATES_KEY, "{}") ?: "{}")
        }.getOrDefault(JSONObject())
        root.keys().forEach { key ->
            val item = root.optJSONObject(key) ?: return@forEach
            states[key] = State(
                active = item.optBoolean("active", false),
                abnormalCount = item.optInt("abnormalCount", 0),
                healthyCount = item.optInt("healthyCount", 0),
                firstSeenAt = item.optString("firstSeenAt", ""),
            )
        }
    }

    /**
     * Synchronized so the map update and persist run as one step for concurrent callers on the
     * same instance.
     */
    @Synchronized
    fun observe(
        code: String,
        abnormal: Boolean,
        message: String,
        context: JSONObject = JSONObject(),
        abnormalConfirmations: Int = 3,
        recoveryConfirmations: Int = 2,
        now: Instant = Instant.now(),
    ): OperationalAnomalyTransition? {
        // Codes are trimmed and lowercased, so " Disk" and "disk" share one state; a blank code
        // throws IllegalArgumentException.
        val key = code.trim().lowercase(Locale.ROOT)
        require(key.isNotBlank()) { "anomaly code is required" }
        val previous = states[key] ?: State()
        val observedAt = now.toString()
        val next = if (abnormal) {
            // With the default of 3 confirmations, the first and second abnormal readings stay
            // inactive and the third activates; thresholds below 1 count as 1, and firstSeenAt
            // keeps the earliest abnormal time.
            previous.copy(
                abnormalCount = previous.abnormalCount + 1,
                healthyCount = 0,
                firstSeenAt = previous.firstSeenAt.ifBlank { observedAt },
                active = previous.active || previous.abnormalCount + 1 >= abnormalConfirmations.coerceAtLeast(1),
            )
        } else {
            val healthyCount = previous.healthyCount + 1
            // An active anomaly stays active until enough consecutive healthy observations are seen.
            if (previous.active && healthyCount < recoveryConfirmations.coerceAtLeast(1)) {
                previous.copy(abnormalCount = 0, healthyCount = healthyCount)
            } else {
                // A healthy reading while inactive wipes any abnormal streak, so abnormal readings
                // must be consecutive; with recoveryConfirmations 2, an active code clears on its
                // second healthy reading.
                State()
            }
        }
        states[key] = next
        persist()
        return when {
            // The context is copied by re-parsing its string, so later changes to the caller's
            // object do not reach the transition.
            !previous.active && next.active -> OperationalAnomalyTransition(
                code = key,
                active = true,
                message = message,
                firstSeenAt = next.firstSeenAt,
                observedAt = observedAt,
                context = JSONObject(context.toString()),
            )

            // The recovered state has an empty firstSeenAt, so the previous state supplies it.
            previous.active && !next.active -> OperationalAnomalyTransition(
                code = key,
                active = false,
                message = message,
                firstSeenAt = previous.firstSeenAt,
                observedAt = observedAt,
                context = JSONObject(context.toString()),
            )

            else -> null
        }
    }

    private fun persist() {
        val root = JSONObject()
        states.forEach { (code, state) ->
            root.put(
                code,
                JSONObject()
                    .put("active", state.active)
                    .put("abnormalCount", state.abnormalCount)
                    .put("healthyCount", state.healthyCount)
                    .put("firstSeenAt", state.firstSeenAt),
            )
        }
        // Each state is serialized every time, and apply writes asynchronously.
        preferences.edit().putString(STATES_KEY, root.toString()).apply()
    }

    private data class State(
        val active: Boolean = false,
        val abnormalCount: Int = 0,
        val healthyCount: Int = 0,
        val firstSeenAt: String = "",
    )

    companion object {
        private const val PREFS_NAME = "operational_anomaly_tracker"
        private const val STATES_KEY = "states_json"
    }
}
