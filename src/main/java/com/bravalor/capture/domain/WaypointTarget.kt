package com.bravalor.capture.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Machine-readable target description for one scan waypoint.
 *
 * It answers three questions an automated capture agent needs to know:
 *
 *   1. Where should I stand?  (standAtVertexId / standAtXMm + standAtYMm)
 *   2. Which way should I face?  (aimAtVertexId / aimDirectionDeg)
 *   3. What must I focus on?  (expectedVisibleVertexIds / wallVertexIds / zoneId / openingId)
 */
data class WaypointTarget(
    /** Discrete target-kind identifier; "unknown" when none was given. */
    val kind: String,
    /** ID of the anchor PlanVertex to stand at, or null. */
    val standAtVertexId: String? = null,
    /** X position (mm) to stand at, or null. */
    val standAtXMm: Double? = null,
    /** Y position (mm) to stand at, or null. */
    val standAtYMm: Double? = null,
    /** Vertex the device should face, or null. */
    val aimAtVertexId: String? = null,
    /** Explicit aim direction in degrees, or null. */
    val aimDirectionDeg: Double? = null,
    /** IDs of PlanVertex points that should be visible from this stand position. */
    val expectedVisibleVertexIds: List<String> = emptyList(),
    /** IDs of room vertices that describe the wall target this waypoint is primarily capturing. */
    val wallVertexIds: List<String> = emptyList(),
    /** CeilingZone.id ("base" for the whole ceiling) this waypoint primarily belongs to. */
    val zoneId: String? = null,
    /** primary opening id for use by instruction generation. */
    val openingId: String? = null,
    /** All opening IDs captured by this waypoint. */
    val openingIds: List<String> = emptyList(),
    /** Obstacle ID this waypoint captures. */
    val obstacleId: String? = null,
    /** Programmatic reason this waypoint exists. */
    val reason: String? = null,
    /** ID of a related waypoint, or null. */
    val relatedWaypointId: String? = null,
    /** The flat "targetRef" string of an older manifest, or null. */
    val legacy: String? = null,
) {
    // ---- JSON serialization ----

    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind)
        // Null fields are left out entirely; fromJson turns an absent key back into null, so they
        // survive a round trip.
        standAtVertexId?.let { put("standAtVertexId", it) }
        // Positions are written as whole millimetres (Math.round gives a Long), so 1234.6 becomes
        // 1235 and reads back as 1235.0; halves round up, so -2.5 becomes -2.
        standAtXMm?.let { put("standAtXMm", Math.round(it)) }
        standAtYMm?.let { put("standAtYMm", Math.round(it)) }
        aimAtVertexId?.let { put("aimAtVertexId", it) }
        // Unlike the stand position, the aim angle keeps its fraction.
        aimDirectionDeg?.let { put("aimDirectionDeg", it) }
        // Empty lists are omitted too; strList reads an absent array back as an empty list.
        if (expectedVisibleVertexIds.isNotEmpty()) {
            put("expectedVisibleVertexIds", JSONArray(expectedVisibleVertexIds))
        }
        if (wallVertexIds.isNotEmpty()) {
            put("wallVertexIds", JSONArray(wallVertexIds))
        }
        zoneId?.let { put("zoneId", it) }
        openingId?.let { put("openingId", it) }
        if (openingIds.isNotEmpty()) put("openingIds", JSONArray(openingIds))
        obstacleId?.let { put("obstacleId", it) }
        reason?.let { put("reason", it) }
        relatedWaypointId?.let { put("relatedWaypointId", it) }
        legacy?.let { put("legacy", it) }
    }

    companion object {
        fun fromJson(j: JSONObject?): WaypointTarget {
            // A missing object yields a placeholder target of kind "unknown" rather than null.
            if (j == null) return WaypointTarget(kind = "unknown")
            fun strList(key: String): List<String> {
                // A missing key, or a value that is not an array, gives an empty list.
                val arr = j.optJSONArray(key) ?: return emptyList()
                return (0 until arr.length()).map { arr.getString(it) }
            }
            // An explicit JSON null is treated the same as an absent key.
            fun optStr(key: String): String? = if (j.has(key) && !j.isNull(key)) j.getString(key) else null
            fun optD(key: String): Double? = if (j.has(key) && !j.isNull(key)) j.getDouble(key) else null
            return WaypointTarget(
                kind = j.optString("kind", "unknown"),
                standAtVertexId = optStr("standAtVertexId"),
                standAtXMm = optD("standAtXMm"),
                standAtYMm = optD("standAtYMm"),
                aimAtVertexId = optStr("aimAtVertexId"),
                aimDirectionDeg = optD("aimDirectionDeg"),
                expectedVisibleVertexIds = strList("expectedVisibleVertexIds"),
                wallVertexIds = strList("wallVertexIds"),
                zoneId = optStr("zoneId"),
                openingId = optStr("openingId"),
                openingIds = strList("openingIds"),
                obstacleId = optStr("obstacleId"),
                reason = optStr("reason"),
                relatedWaypointId = optStr("relatedWaypointId"),
                legacy = optStr("legacy"),
            )
        }
    }
}
