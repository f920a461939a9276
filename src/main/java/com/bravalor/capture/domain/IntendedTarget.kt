package com.bravalor.capture.domain

import org.json.JSONObject

/**
 * A machine-readable acquisition target, saved alongside a photo's plain-language intent, so the
 * waypoint a photo was aimed at can be looked up against the model rather than parsed from the prose.
 *
 * [reconstructed] marks targets back-filled from a plain photo, rebuilt from the waypoint as it exists
 * at that moment. A non-reconstructed target comes from capture that knows what the camera was aimed at.
 */
data class IntendedTarget(
    val waypointId: String,
    val waypointType: String,
    val label: String,
    val target: WaypointTarget,
    val reconstructed: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("waypointId", waypointId)
        put("waypointType", waypointType)
        put("label", label)
        put("target", target.toJson())
        // Written only when true; fromJson reads an absent key as false, so the flag still
        // round-trips.
        if (reconstructed) put("reconstructed", true)
    }

    companion object {
        fun of(wp: Waypoint, reconstructed: Boolean = false) =
            IntendedTarget(wp.id, wp.type.name, wp.label, wp.target, reconstructed)

        /**
         * A null object yields null. A missing waypointId throws, while a missing type or label
         * becomes an empty string.
         */
        fun fromJson(j: JSONObject?): IntendedTarget? = j?.let {
            IntendedTarget(
                waypointId = it.getString("waypointId"),
                waypointType = it.optString("waypointType"),
                label = it.optString("label"),
                target = WaypointTarget.fromJson(it.optJSONObject("target")),
                reconstructed = it.optBoolean("reconstructed", false),
            )
        }
    }
}
