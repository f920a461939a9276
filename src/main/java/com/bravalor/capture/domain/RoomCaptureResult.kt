/*
 * Turns a capture session's manifest into a room-capture/1 JSON result for the host. The manifest
 * is parsed into a session, and its frames are sorted into route order. The result has one
 * manifest attachment and then one photo attachment per frame, carrying waypoint details, the aim
 * target and camera metadata. Lens intrinsics are added only when the saved file was neither
 * mirrored nor flagged as mismatched. Header fields and a summary of required, manual and
 * low-light counts wrap the attachment list.
 */
package com.bravalor.capture.domain

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Builds the room-capture/1 result from a session's manifest. */
object RoomCaptureResult {

    const val CONTRACT = "room-capture/1"
    const val STATUS_FINISHED = "finished"
    const val STATUS_CANCELLED = "cancelled"

    fun build(manifest: JSONObject, sessionDir: File, status: String): JSONObject {
        val session = CaptureSession.parseManifest(manifest)
        val route = session.route
        val waypoints = route.waypoints
        // Maps each waypoint id to its position on the route; if ids repeat, the last position
        // wins.
        val orderIndex = waypoints.withIndex().associate { (i, wp) -> wp.id to i }
        // Sorts by route position, then by attempt. Frames whose waypoint is not on the route sort
        // last. For example, with route [A, B], frames B#1, X#1, A#2 and A#1 become A#1, A#2, B#1,
        // X#1.
        val frames = session.frames.sortedWith(
            compareBy({ orderIndex[it.waypointId] ?: Int.MAX_VALUE }, { it.attempt }),
        )
        val host = HostRef.fromJson(manifest.optJSONObject("host"))
        val required = waypoints.filter { it.required }
        // Counts a waypoint as done if any frame of any attempt references it.
        val doneIds = session.frames.map { it.waypointId }.toSet()

        val attachments = JSONArray()
        // The manifest attachment always comes first, ahead of every photo.
        attachments.put(JSONObject().apply {
            put("kind", "capture"); put("role", "manifest")
            put("path", File(sessionDir, "manifest.json").absolutePath)
            put("mimeType", "application/json")
        })
        for (f in frames) {
            // This is null for frames whose waypoint is not on the route; such attachments then
            // lack the label, type and required fields.
            val wp = waypoints.firstOrNull { it.id == f.waypointId }
            val attachment = JSONObject().apply {
                put("kind", "photo"); put("role", "frame")
                put("path", File(sessionDir, f.fileName).absolutePath)
                put("fileName", f.fileName); put("mimeType", "image/jpeg")
                put("waypointId", f.waypointId)
                if (wp != null) {
                    put("waypointLabel", wp.label); put("waypointType", wp.type.name); put("required", wp.required)
                }
                put("attempt", f.attempt)
                put("capturedAtEpochMs", f.capturedAtEpochMs)
                put("capturedManually", f.capturedManually)
                put("lowLight", f.isLowLight(session.thresholds))
            }
            (f.intendedTarget?.target ?: wp?.target)?.let { attachment.put("target", it.toJson()) }
            val camera = JSONObject().apply {
                putNumber(this, "elevationDeg", f.cameraElevationDeg?.toDouble())
                // Residual roll after taking off the quarter turn, brought into [-180, 180)
                putNumber(this, "rollDeg",
                    f.horizonRollDeg?.let { roll ->
                        ((roll - OrientationMath.quarterTurn(roll) + 540f) % 360f - 180f).toDouble()
                    },
                )
                f.transform?.let { t ->
                    t.lensRole?.let { put("lensRole", it) }
                    (t.savedFileWidth ?: t.savedWidth)?.let { put("width", it) }
                    (t.savedFileHeight ?: t.savedHeight)?.let { put("height", it) }
                    // A null savedFileMatches counts as matching; only an explicit false or an
                    // applied mirror suppresses the intrinsics below.
                    val transformedFile = t.savedFileMatches == false || t.appliedMirrorHorizontal
                    t.derived?.takeIf { !transformedFile }?.let { d ->
                        putNumber(this, "fovXDeg", d.fovXDeg)
                        putNumber(this, "fovYDeg", d.fovYDeg)
                        putNumber(this, "fx", d.fxPx); putNumber(this, "fy", d.fyPx)
                        putNumber(this, "cx", d.cxPx); putNumber(this, "cy", d.cyPx)
                        put("digitalZoom", d.digitalZoom)
                    }
                }
            }
            attachment.put("camera", camera)
            // A null size here leaves the key absent, because org.json removes a key that is put
            // with a null value.
            f.transform?.let { t ->
                attachment.put("width", t.savedFileWidth ?: t.savedWidth)
                attachment.put("height", t.savedFileHeight ?: t.savedHeight)
            }
            attachments.put(attachment)
        }

        return JSONObject().apply {
            put("contract", CONTRACT)
            put("status", status)
            put("sessionId", manifest.optString("sessionId"))
            host?.let { put("estimateId", it.estimateId); put("roomId", it.roomId) }
            // Missing in the manifest, this reads as false.
            put("finished", manifest.optBoolean("finished", false))
            put("sessionDir", sessionDir.absolutePath)
            manifest.optJSONObject("app")?.optString("versionName")?.takeIf { it.isNotBlank() }?.let {
                put("appVersion", it)
            }
            put("measurements", JSONArray())
            put("attachments", attachments)
            put("summary", JSONObject().apply {
                put("requiredTotal", required.size)
                // A required waypoint is done if any attempt was captured for it.
                put("requiredDone", required.count { it.id in doneIds })
                put("missingRequired", JSONArray(required.filter { it.id !in doneIds }.map { it.label }))
                put("frames", frames.size)
                // Counts frames whose waypoint is optional or not on the route at all.
                put("extraFrames", frames.count { f -> waypoints.firstOrNull { it.id == f.waypointId }?.required != true })
                put("manualFrames", frames.count { it.capturedManually })
                put("lowLightFrames", frames.count { it.isLowLight(session.thresholds) })
            })
        }
    }

    /**
     * Drops null, NaN and infinite values, which org.json would otherwise reject with an
     * exception.
     */
    private fun putNumber(target: JSONObject, key: String, value: Double?) {
        if (value == null || !value.isFinite()) return
        target.put(key, value)
    }
}
