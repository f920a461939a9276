package com.bravalor.capture.domain

import org.json.JSONObject

/**
 * Per-shot auto-shutter diagnostics, serialised as structured JSON.
 *
 * Fields are nullable where the underlying signal can be absent (sharpness percentiles);
 * absent means absent in JSON, never a sentinel number.
 */
data class AutoShutterLog(
    // ---- waypoint timing ----
    /** When the waypoint was shown. */
    val waypointShownAtEpochMs: Long,
    /** Span from shown to capture. */
    val capturedAfterMs: Long,
    /** Number of tick() evaluations during the dwell. */
    val ticks: Int,

    // ---- gate tallies over the dwell ----
    /** Why it did NOT fire, per gate, cumulative. */
    val blocked: Map<String, Int>,

    // ---- preview sharpness over the dwell ----
    /** p10/p50/p90 of the preview sharpness samples; null when none arrived. */
    val previewSharpnessP10: Double?,
    val previewSharpnessP50: Double?,
    val previewSharpnessP90: Double?,

    // ---- rejects after capture ----
    /** Reject counts keyed by reason. */
    val rejectedAfterCapture: Map<String, Int>,

    // ---- motion evidence ----
    val maxAccelDeltaInWindow: Float,
    val maxGyroSpeedInWindow: Float,
    /** Still duration at capture. */
    val stillForMs: Long
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("waypointShownAtEpochMs", waypointShownAtEpochMs)
        put("capturedAfterMs", capturedAfterMs)
        put("ticks", ticks)
        put("blocked", JSONObject(blocked))
        // A null percentile is left out rather than written as JSON null, so fromJson can tell it
        // apart from zero with has().
        previewSharpnessP10?.let { put("previewSharpnessP10", it) }
        previewSharpnessP50?.let { put("previewSharpnessP50", it) }
        previewSharpnessP90?.let { put("previewSharpnessP90", it) }
        put("rejectedAfterCapture", JSONObject(rejectedAfterCapture))
        // fromJson reads these back as double and narrows them to Float.
        put("maxAccelDeltaInWindow", maxAccelDeltaInWindow)
        put("maxGyroSpeedInWindow", maxGyroSpeedInWindow)
        put("stillForMs", stillForMs)
    }

    companion object {
        private fun intMap(o: JSONObject?): Map<String, Int> {
            if (o == null) return emptyMap()
            val map = LinkedHashMap<String, Int>()
            // LinkedHashMap keeps the keys in JSON order; getInt throws JSONException on a
            // non-numeric count.
            for (k in o.keys()) map[k] = o.getInt(k)
            return map
        }

        /** Reads what [toJson] writes: missing counters default to 0 / null,
         *  counts maps default to empty. */
        fun fromJson(j: JSONObject?): AutoShutterLog? {
            // A null input yields null, so an absent log stays absent.
            if (j == null) return null
            return AutoShutterLog(
                waypointShownAtEpochMs = j.optLong("waypointShownAtEpochMs"),
                capturedAfterMs = j.optLong("capturedAfterMs"),
                ticks = j.optInt("ticks"),
                blocked = intMap(j.optJSONObject("blocked")),
                previewSharpnessP10 = if (j.has("previewSharpnessP10")) j.getDouble("previewSharpnessP10") else null,
                previewSharpnessP50 = if (j.has("previewSharpnessP50")) j.getDouble("previewSharpnessP50") else null,
                previewSharpnessP90 = if (j.has("previewSharpnessP90")) j.getDouble("previewSharpnessP90") else null,
                rejectedAfterCapture = intMap(j.optJSONObject("rejectedAfterCapture")),
                maxAccelDeltaInWindow = j.optDouble("maxAccelDeltaInWindow", 0.0).toFloat(),
                maxGyroSpeedInWindow = j.optDouble("maxGyroSpeedInWindow", 0.0).toFloat(),
                stillForMs = j.optLong("stillForMs"),
            )
        }
    }
}
