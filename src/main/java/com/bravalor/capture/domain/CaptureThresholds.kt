package com.bravalor.capture.domain

import org.json.JSONObject

/** Tunable quality limits. */
data class CaptureThresholds(
    /** Variance-of-Laplacian below this = blurry. */
    val blurVariance: Double = 15.0,
    /** Mean luma above this = overexposed. */
    val overexposedLuma: Int = 250,
    /** Mean luma below this = underexposed. */
    val underexposedLuma: Int = 8,
    /** Fraction of pixels clipped that triggers bad exposure. */
    val badExposureFraction: Double = 0.35,
    /** Hamming distance on aHash below this = duplicate frame. */
    val duplicateHamming: Int = 6,
    val stillDurationMs: Long = 700,
    val accelDelta: Float = 0.35f,
    val gyroSpeed: Float = 0.08f,

    // ---- Ceiling-plane guidance ----
    /** Max |roll| (deg) for a ceiling "geometry check" marker. */
    val maxHorizonRollDeg: Float = 10f,
    /** Elevation limit (deg) up to which a marker gets the roll check. */
    val rollCheckMaxElevationDeg: Float = 25f,
    /** Elevation limit (deg) for an overview marker. */
    val overviewMaxAbsElevationDeg: Float = 25f,
    /** Elevation band: a "walls" coverage frame is valid if pitch >= this (deg). */
    val wallMinElevationDeg: Float = -10f,
    /** Elevation band: a "ceiling" coverage frame is valid if pitch >= this (deg). */
    val ceilingMinElevationDeg: Float = 20f,
    /** Re-aim detector: the camera must yaw at least this many degrees... */
    val reaimRotationDeg: Float = 20f,
    /** ...within this many milliseconds of the still moment... */
    val reaimMotionMs: Long = 1200,
    /** ...and tilt/move at least this much (accelerometer)... */
    val reaimAccelDelta: Float = 1.0f,
    /** ...and the scene fingerprint must change by at least this Hamming distance. */
    val reaimSceneHamming: Int = 14,
    /** Exposure-settle: how long after motion ends before the shutter arms. */
    val armDelayMs: Long = 2500,

    // ---- Low-light flagging ----
    /** Flag a session/shot as low-light when ISO ≥ this... */
    val lowLightIso: Int = 2500,
    /** ...and exposure time ≥ this (ms). */
    val lowLightMinExposureMs: Double = 28.0,
) {
    /**
     * Whether the metered exposure indicates a low-light / dark scene.
     * Null ISO/exposure (no lock) ⇒ not dark.
     */
    fun isLowLight(iso: Int?, exposureTimeNs: Long?): Boolean =
        iso != null && exposureTimeNs != null &&
            iso >= lowLightIso &&
            exposureTimeNs >= lowLightMinExposureMs * 1_000_000

    /**
     * Keys match the property names and the keys fromJson reads, so a new field must be added in
     * both places to survive a round trip.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("blurVariance", blurVariance)
        put("overexposedLuma", overexposedLuma)
        put("underexposedLuma", underexposedLuma)
        put("badExposureFraction", badExposureFraction)
        put("duplicateHamming", duplicateHamming)
        put("stillDurationMs", stillDurationMs)
        // Float fields are read back by fromJson as doubles and narrowed with toFloat.
        put("accelDelta", accelDelta)
        put("gyroSpeed", gyroSpeed)
        put("maxHorizonRollDeg", maxHorizonRollDeg)
        put("rollCheckMaxElevationDeg", rollCheckMaxElevationDeg)
        put("overviewMaxAbsElevationDeg", overviewMaxAbsElevationDeg)
        put("wallMinElevationDeg", wallMinElevationDeg)
        put("ceilingMinElevationDeg", ceilingMinElevationDeg)
        put("reaimRotationDeg", reaimRotationDeg)
        put("reaimMotionMs", reaimMotionMs)
        put("reaimAccelDelta", reaimAccelDelta)
        put("reaimSceneHamming", reaimSceneHamming)
        put("armDelayMs", armDelayMs)
        put("lowLightIso", lowLightIso)
        put("lowLightMinExposureMs", lowLightMinExposureMs)
    }

    companion object {
        /**
         * All properties are vals, so this one instance can be returned to every caller that gets
         * no JSON.
         */
        val DEFAULT = CaptureThresholds()

        /** Build from a `thresholds` JSON object, falling back to defaults. */
        fun fromJson(json: JSONObject?): CaptureThresholds {
            // A null object returns the shared DEFAULT instance. An empty object gives a new
            // instance equal to it.
            if (json == null) return DEFAULT
            // Defaults come from DEFAULT rather than being repeated, so changing a constructor
            // default also changes the fallback here.
            val d = DEFAULT
            // Each key falls back to its default alone, so a partial object overrides only the
            // fields it names. The opt* readers also fall back when a value cannot be coerced,
            // such as a non-numeric string, rather than throwing. optInt and optLong truncate
            // fractional values, so 6.9 for duplicateHamming becomes 6.
            return CaptureThresholds(
                blurVariance = json.optDouble("blurVariance", d.blurVariance),
                overexposedLuma = json.optInt("overexposedLuma", d.overexposedLuma),
                underexposedLuma = json.optInt("underexposedLuma", d.underexposedLuma),
                badExposureFraction = json.optDouble("badExposureFraction", d.badExposureFraction),
                duplicateHamming = json.optInt("duplicateHamming", d.duplicateHamming),
                stillDurationMs = json.optLong("stillDurationMs", d.stillDurationMs),
                accelDelta = json.optDouble("accelDelta", d.accelDelta.toDouble()).toFloat(),
                gyroSpeed = json.optDouble("gyroSpeed", d.gyroSpeed.toDouble()).toFloat(),
                maxHorizonRollDeg = json.optDouble("maxHorizonRollDeg", d.maxHorizonRollDeg.toDouble()).toFloat(),
                rollCheckMaxElevationDeg = json.optDouble("rollCheckMaxElevationDeg", d.rollCheckMaxElevationDeg.toDouble()).toFloat(),
                overviewMaxAbsElevationDeg = json.optDouble("overviewMaxAbsElevationDeg", d.overviewMaxAbsElevationDeg.toDouble()).toFloat(),
                wallMinElevationDeg = json.optDouble("wallMinElevationDeg", d.wallMinElevationDeg.toDouble()).toFloat(),
                ceilingMinElevationDeg = json.optDouble("ceilingMinElevationDeg", d.ceilingMinElevationDeg.toDouble()).toFloat(),
                reaimRotationDeg = json.optDouble("reaimRotationDeg", d.reaimRotationDeg.toDouble()).toFloat(),
                reaimMotionMs = json.optLong("reaimMotionMs", d.reaimMotionMs),
                reaimAccelDelta = json.optDouble("reaimAccelDelta", d.reaimAccelDelta.toDouble()).toFloat(),
                reaimSceneHamming = json.optInt("reaimSceneHamming", d.reaimSceneHamming),
                armDelayMs = json.optLong("armDelayMs", d.armDelayMs),
                lowLightIso = json.optInt("lowLightIso", d.lowLightIso),
                lowLightMinExposureMs = json.optDouble("lowLightMinExposureMs", d.lowLightMinExposureMs),
            )
        }
    }
}
