package com.bravalor.capture.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * The capture record for one attempt at one waypoint: the camera geometry and exposure data
 * recorded for the frame, its quality measurements and the targets associated with it.
 *
 * [capturedManually] and [autoShutter] record how the frame was fired (see [AutoShutterLog]).
 */
data class CapturedFrame(
    val waypointId: String,
    val attempt: Int,
    val fileName: String,
    val capturedAtEpochMs: Long,
    val cameraElevationDeg: Float?,
    val horizonRollDeg: Float?,
    val gravity: List<Float>?,
    /** Legacy pitch/roll read at capture time, serialized as `pitchDeg`/`rollDeg`.
     *  [transform] carries the frame's geometry (see [FrameTransform]). */
    val legacyPitchDeg: Float? = null,
    val legacyRollDeg: Float? = null,
    val focalLengthMm: Float?,
    val sensorWidthMm: Float?,
    val sensorHeightMm: Float?,
    val fovHorizontalDeg: Float?,
    val fovVerticalDeg: Float?,
    val sharpnessScore: Double,
    /** Fraction (0..1) of pixels clipped at near-white. */
    val overexposedFraction: Double,
    /** Fraction (0..1) of pixels at near-black. See [overexposedFraction]. */
    val underexposedFraction: Double,
    /** Perceptual hash of the frame, used to spot near-duplicates of the same viewpoint. */
    val perceptualHash: Long,
    /** Measured sharpness of the final saved image -- may differ slightly from
     *  [sharpnessScore]. `null` when it was not recorded. */
    val savedSharpnessScore: Double? = null,
    val capturedManually: Boolean,
    val autoShutter: AutoShutterLog? = null,
    /** The target this capture was taken for, snapshotted at capture time. */
    val intendedTarget: IntendedTarget? = null,
    /** The target the operator confirmed for this frame. */
    val operatorConfirmedTarget: ConfirmedTarget? = null,
    /** What the detector actually saw at this shot. */
    val observedTarget: WaypointTarget? = null,
    /** Detector confidence for [observedTarget]. */
    val targetConfidence: Double? = null,
    /** Geometry and exposure snapshot for this single shot (see [FrameTransform]). `null`
     *  when it was not recorded. */
    val transform: FrameTransform? = null,
) {
    /** Derived from the persisted ISO/exposure-time values and evaluated against
     *  [CaptureThresholds] rather than a flag stored at capture time. */
    fun isLowLight(t: CaptureThresholds): Boolean =
        t.isLowLight(transform?.sensitivityIso, transform?.exposureTimeNs)

    fun toJson(): JSONObject = JSONObject().apply {
        put("waypointId", waypointId)
        put("attempt", attempt)
        put("fileName", fileName)
        put("capturedAtEpochMs", capturedAtEpochMs)
        // Null optionals are left out of the object rather than written as JSON null; fromJson's
        // optF reads an absent key and a JSON null the same way. Floats are widened to Double, so
        // 1.1f is stored as 1.100000023841858, and optF's toFloat() turns that back into 1.1f.
        cameraElevationDeg?.let { put("cameraElevationDeg", it.toDouble()) }
        horizonRollDeg?.let { put("horizonRollDeg", it.toDouble()) }
        // Element order is kept. An empty list is written as an empty array and reads back as an
        // empty list, not null.
        gravity?.let { g -> put("gravity", JSONArray().apply { g.forEach { put(it.toDouble()) } }) }
        // Written under the legacy keys `pitchDeg`/`rollDeg`, which fromJson reads back into the
        // legacy fields.
        legacyPitchDeg?.let { put("pitchDeg", it.toDouble()) }
        legacyRollDeg?.let { put("rollDeg", it.toDouble()) }
        focalLengthMm?.let { put("focalLengthMm", it.toDouble()) }
        sensorWidthMm?.let { put("sensorWidthMm", it.toDouble()) }
        sensorHeightMm?.let { put("sensorHeightMm", it.toDouble()) }
        fovHorizontalDeg?.let { put("fovHorizontalDeg", it.toDouble()) }
        fovVerticalDeg?.let { put("fovVerticalDeg", it.toDouble()) }
        put("sharpnessScore", sharpnessScore)
        put("overexposedFraction", overexposedFraction)
        put("underexposedFraction", underexposedFraction)
        put("perceptualHash", perceptualHash)
        savedSharpnessScore?.let { put("savedSharpnessScore", it) }
        put("capturedManually", capturedManually)
        autoShutter?.let { put("autoShutter", it.toJson()) }
        intendedTarget?.let { put("intendedTarget", it.toJson()) }
        // Unlike intendedTarget, these three are always present, as JSON null when unset; fromJson
        // turns both an absent key and JSON null into null.
        put("operatorConfirmedTarget", operatorConfirmedTarget?.toJson() ?: JSONObject.NULL)
        put("observedTarget", observedTarget?.toJson() ?: JSONObject.NULL)
        put("targetConfidence", targetConfidence ?: JSONObject.NULL)
        transform?.let { put("transform", it.toJson()) }
    }

    companion object {
        /**
         * Absent and JSON-null keys both give null; any other non-numeric value makes getDouble
         * throw.
         */
        private fun JSONObject.optF(key: String): Float? =
            if (has(key) && !isNull(key)) getDouble(key).toFloat() else null

        /**
         * The keys read with get* are required: a missing or mistyped one throws JSONException
         * instead of falling back to a default. A record with no `capturedManually` key is read as
         * a manual capture.
         */
        fun fromJson(json: JSONObject): CapturedFrame = CapturedFrame(
            waypointId = json.getString("waypointId"),
            attempt = json.getInt("attempt"),
            fileName = json.getString("fileName"),
            capturedAtEpochMs = json.getLong("capturedAtEpochMs"),
            cameraElevationDeg = json.optF("cameraElevationDeg"),
            horizonRollDeg = json.optF("horizonRollDeg"),
            gravity = json.optJSONArray("gravity")?.let { a ->
                (0 until a.length()).map { a.getDouble(it).toFloat() }
            },
            legacyPitchDeg = json.optF("pitchDeg"),
            legacyRollDeg = json.optF("rollDeg"),
            focalLengthMm = json.optF("focalLengthMm"),
            sensorWidthMm = json.optF("sensorWidthMm"),
            sensorHeightMm = json.optF("sensorHeightMm"),
            fovHorizontalDeg = json.optF("fovHorizontalDeg"),
            fovVerticalDeg = json.optF("fovVerticalDeg"),
            sharpnessScore = json.getDouble("sharpnessScore"),
            overexposedFraction = json.getDouble("overexposedFraction"),
            underexposedFraction = json.getDouble("underexposedFraction"),
            perceptualHash = json.getLong("perceptualHash"),
            // an absent field reads back as null rather than a fallback value
            savedSharpnessScore = if (json.has("savedSharpnessScore")) json.getDouble("savedSharpnessScore") else null,
            capturedManually = json.optBoolean("capturedManually", true),
            autoShutter = AutoShutterLog.fromJson(json.optJSONObject("autoShutter")),
            intendedTarget = IntendedTarget.fromJson(json.optJSONObject("intendedTarget")),
            operatorConfirmedTarget = ConfirmedTarget.fromJson(json.optJSONObject("operatorConfirmedTarget")),
            observedTarget = json.optJSONObject("observedTarget")?.let { WaypointTarget.fromJson(it) },
            // an absent or JSON-null field reads back as null
            targetConfidence = if (json.has("targetConfidence") && !json.isNull("targetConfidence")) json.getDouble("targetConfidence") else null,
            transform = FrameTransform.fromJson(json.optJSONObject("transform")),
        )

    }
}
