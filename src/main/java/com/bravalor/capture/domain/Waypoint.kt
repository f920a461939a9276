package com.bravalor.capture.domain

import org.json.JSONObject

/**
 * One waypoint of a capture plan, serialisable to and from JSON.
 */
data class Waypoint(
    val id: String,
    val type: WaypointType,
    val required: Boolean,
    val label: String,
    val instruction: String,
    /** Machine-readable target this shot aims at. */
    val target: WaypointTarget,
    /** Which way the phone should point against gravity — see [CameraAim]. */
    val aim: CameraAim
) {
    /**
     * Always writes a "target" object and never "targetRef", so reading this output back takes the
     * target branch.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type.name)
        put("required", required)
        put("label", label)
        put("instruction", instruction)
        put("aim", aim.name)
        put("target", target.toJson())
    }

    companion object {
        fun fromJson(j: JSONObject): Waypoint {
            // A missing or unrecognised type becomes EXTRA, which then also decides the legacy
            // target kind and the default aim.
            val type = runCatching { WaypointType.valueOf(j.getString("type")) }
                .getOrDefault(WaypointType.EXTRA)

            // Older manifests carry a flat "targetRef" string instead of a target object;
            // it is kept on a target whose kind is the lowercased waypoint type.
            val legacyRef = j.optString("targetRef").takeIf { it.isNotBlank() }

            // A "target" key wins over "targetRef"; the legacy string is only used when no target
            // key exists.
            val target = if (j.has("target")) {
                WaypointTarget.fromJson(j.optJSONObject("target"))
            } else {
                WaypointTarget(kind = type.name.lowercase(), legacy = legacyRef)
            }

            // "id" is mandatory, since getString throws if it is absent. A blank label falls back
            // to targetRef, then to id.
            return Waypoint(
                id = j.getString("id"),
                type = type,
                required = j.optBoolean("required", true),
                label = j.optString("label").ifBlank { legacyRef ?: j.getString("id") },
                instruction = j.optString("instruction"),
                target = target,
                // A missing or unknown aim falls back to the default for the waypoint type.
                aim = runCatching { CameraAim.valueOf(j.getString("aim")) }
                    .getOrDefault(defaultAim(type))
            )
        }

        /**
         * Default aim for a waypoint type, used when the JSON has no valid aim.
         */
        fun defaultAim(type: WaypointType) = when (type) {
            // WALL_CEILING aims at the wall, not the ceiling.
            WaypointType.WALL, WaypointType.WALL_CEILING -> CameraAim.WALL
            WaypointType.CEILING_LEVEL -> CameraAim.CEILING
            WaypointType.OVERVIEW, WaypointType.CORNER_VIEW -> CameraAim.LEVEL
            else -> CameraAim.ANY
        }
    }
}
