package com.bravalor.capture.domain

import org.json.JSONObject

/**
 * The operator's declaration of what the target is.
 *
 * Target identity is never fabricated; the operator confirms it by declaring it,
 * which is an explicit action.
 *
 * ## Two confirmation kinds — both are an explicit operator action
 *
 *  - [HOW_EXPLICIT] — the capture-time sheet path: the operator declares the
 *    target while scanning. JSON without a `how` value reads back as this kind.
 *  - [HOW_SESSION_REVIEW] — the operator declares the target while reviewing that
 *    session's captures.
 *
 * `how` is never `"auto"`, `"fabricated"`, or `null`.
 */
data class ConfirmedTarget(
    val target: WaypointTarget,
    val confirmedAtEpochMs: Long,
    /**
     * How this was confirmed — always an explicit operator action (see header).
     */
    val how: String = HOW_SESSION_REVIEW,
) {

    /**
     * Always writes `how`, so a value read back keeps its kind instead of falling to the
     * absent-`how` default in fromJson.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_TARGET, target.toJson())
        put(KEY_CONFIRMED_AT, confirmedAtEpochMs)
        put(KEY_HOW, how)
    }

    companion object {
        /**
         * These strings are stored in JSON; changing them stops older saved values from matching.
         */
        const val HOW_EXPLICIT = "explicit"
        const val HOW_SESSION_REVIEW = "session_review"

        /**
         * Null input yields null, not a blank target; an absent timestamp reads as 0.
         */
        fun fromJson(j: JSONObject?): ConfirmedTarget? {
            if (j == null) return null
            return ConfirmedTarget(
                target = WaypointTarget.fromJson(j.optJSONObject(KEY_TARGET)),
                confirmedAtEpochMs = j.optLong(KEY_CONFIRMED_AT),
                // An absent or blank `how` reads as HOW_EXPLICIT.
                how = j.optString(KEY_HOW).takeIf { it.isNotBlank() } ?: HOW_EXPLICIT,
            )
        }

        /**
         * Stored key names; renaming one orphans data already saved under the old name.
         */
        private const val KEY_TARGET = "target"
        private const val KEY_CONFIRMED_AT = "confirmedAtEpochMs"
        private const val KEY_HOW = "how"
    }
}
