package com.bravalor.capture.domain

import org.json.JSONObject

/**
 * A reference to an estimate and a room within it, stored as plain JSON.
 */
data class HostRef(
    val estimateId: String,
    val roomId: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("estimateId", estimateId)
        .put("roomId", roomId)

    companion object {
        fun fromJson(j: JSONObject?): HostRef? {
            if (j == null) return null
            // optString yields "" for a missing key, so a missing or blank id gives null rather
            // than a partial ref.
            val e = j.optString("estimateId").takeIf { it.isNotBlank() } ?: return null
            val r = j.optString("roomId").takeIf { it.isNotBlank() } ?: return null
            return HostRef(e, r)
        }
    }
}
