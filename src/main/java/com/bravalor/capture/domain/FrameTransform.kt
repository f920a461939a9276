/*
 * Records the geometry, optics, timing and version metadata of one saved photo and converts it to
 * and from a flat org.json object. toJson writes each field except nulls, then adds keys computed
 * at write time: savedFileMatches, two millisecond deltas when the timestamp source is REALTIME,
 * and the FrameGeometry result under "derived". fromJson reads the stored fields back through
 * null-tolerant helpers and ignores those computed keys, because the getters rebuild them from the
 * restored fields. The only non-null fields are the rotator step and the schema version. When
 * their keys are missing, fromJson supplies 0, false and 3.
 */
package com.bravalor.capture.domain

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A JSON-serializable snapshot of the factors that affect the final pixel coordinates of a
 * saved photo: optics, crop/zoom, rotation, the ImageProxy → JPEG step, the saved file,
 * distortion, timestamps, exposure and app metadata.
 *
 * Most fields are nullable; a missing value is kept as null rather than replaced by a default.
 */
data class FrameTransform(
    // Identity / optics
    val cameraId: String?,
    val physicalCameraId: String?,
    val lensRole: String?,
    val focalLengthMm: Float?,
    val apertureF: Float?,
    val pixelArrayWidth: Int?,
    val pixelArrayHeight: Int?,
    val physicalSensorWidthMm: Float?,
    val physicalSensorHeightMm: Float?,

    // Active crop / zoom
    val activeArray: PxRect?,
    val preCorrectionActiveArray: PxRect?,
    val cropRegion: PxRect?,
    val zoomRatio: Float?,

    // Rotation factors
    val sensorOrientationDeg: Int?,
    val displayRotationDeg: Int?,
    val imageRotationDeg: Int?,

    // ImageProxy → JPEG
    val imageProxyWidth: Int?,
    val imageProxyHeight: Int?,
    val imageProxyCropRect: PxRect?,
    val sourceJpegWidth: Int?,
    val sourceJpegHeight: Int?,
    val sourceExifOrientation: Int?,

    // Rotator step
    val appliedRotationCwDeg: Int,
    val appliedMirrorHorizontal: Boolean,
    val appliedScale: Double?,

    // Saved file
    val savedWidth: Int?,
    val savedHeight: Int?,
    val savedFileWidth: Int?,
    val savedFileHeight: Int?,
    val savedFileExifOrientation: Int?,

    // Distortion
    val lensDistortion: List<Float>?,
    val lensIntrinsicCalibration: List<Float>?,
    val distortionCorrectionMode: Int?,
    val videoStabilizationMode: Int?,
    val opticalStabilizationMode: Int?,

    // Timestamps (ns)
    val sensorTimestampNs: Long?,
    val timestampSource: String?,
    val gravityTimestampNs: Long?,
    val gyroTimestampNs: Long?,
    val accelTimestampNs: Long?,

    // Exposure
    val exposureTimeNs: Long?,
    val sensitivityIso: Int?,

    // App metadata
    val appVersionName: String?,
    val appVersionCode: Long?,
    val manifestSchemaVersion: Int,

    /** Which CaptureResult path supplied these fields, if known. */
    val captureResultSource: String? = null
) {

    // A getter with no backing field, so FrameGeometry.compute runs again on every read and always
    // reflects the current fields. toJson reads it once, at the end.
    val derived: FrameGeometry.Result? get() = FrameGeometry.compute(this)

    /** True if the saved file's pixel dimensions match the expected saved size with no
     *  remaining EXIF rotation. Null when either width is unknown. */
    val savedFileMatches: Boolean?
        get() {
            // Only the two widths are checked for null. A missing height on just one side makes
            // the height comparison false rather than null.
            if (savedFileWidth == null || savedWidth == null) return null
            // A missing EXIF orientation counts as 1. Example: saved 4000x3000 and file 4000x3000
            // with orientation 6 gives false, because the file still needs a rotation on display.
            return savedFileWidth == savedWidth &&
                savedFileHeight == savedHeight &&
                (savedFileExifOrientation ?: 1) == 1 // orientation must already be baked in
        }

    /**
     * Serialized form as a flat JSONObject; null fields are omitted.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        // Null fields are skipped, so on read an absent key maps back to null and a round trip
        // keeps nulls as nulls.
        putIfPresent("cameraId", cameraId)
        putIfPresent("physicalCameraId", physicalCameraId)
        putIfPresent("lensRole", lensRole)
        // Float values are widened to Double before storing. readFloat reads them with getDouble
        // and narrows with toFloat, which restores the same Float value.
        putIfPresent("focalLengthMm", focalLengthMm?.toDouble())
        putIfPresent("apertureF", apertureF?.toDouble())
        putIfPresent("pixelArrayWidth", pixelArrayWidth)
        putIfPresent("pixelArrayHeight", pixelArrayHeight)
        putIfPresent("physicalSensorWidthMm", physicalSensorWidthMm?.toDouble())
        putIfPresent("physicalSensorHeightMm", physicalSensorHeightMm?.toDouble())

        // Rects are read back with optJSONArray, so whatever PxRect.toJson writes must be a form
        // that PxRect.fromJson accepts from a JSONArray.
        putIfPresent("activeArray", activeArray?.toJson())
        putIfPresent("preCorrectionActiveArray", preCorrectionActiveArray?.toJson())
        putIfPresent("cropRegion", cropRegion?.toJson())
        putIfPresent("zoomRatio", zoomRatio?.toDouble())

        putIfPresent("sensorOrientationDeg", sensorOrientationDeg)
        putIfPresent("displayRotationDeg", displayRotationDeg)
        putIfPresent("imageRotationDeg", imageRotationDeg)

        putIfPresent("imageProxyWidth", imageProxyWidth)
        putIfPresent("imageProxyHeight", imageProxyHeight)
        putIfPresent("imageProxyCropRect", imageProxyCropRect?.toJson())
        putIfPresent("sourceJpegWidth", sourceJpegWidth)
        putIfPresent("sourceJpegHeight", sourceJpegHeight)
        putIfPresent("sourceExifOrientation", sourceExifOrientation)

        // These two fields are non-nullable, so they are written with put and appear in every
        // object.
        put("appliedRotationCwDeg", appliedRotationCwDeg)
        put("appliedMirrorHorizontal", appliedMirrorHorizontal)
        putIfPresent("appliedScale", appliedScale)

        putIfPresent("savedWidth", savedWidth)
        putIfPresent("savedHeight", savedHeight)
        putIfPresent("savedFileWidth", savedFileWidth)
        putIfPresent("savedFileHeight", savedFileHeight)
        putIfPresent("savedFileExifOrientation", savedFileExifOrientation)
        // This key is output-only. fromJson has no parameter for it, and the getter recomputes it
        // from the saved fields after reading.
        putIfPresent("savedFileMatches", savedFileMatches)

        // Lists become JSONArrays of doubles. readFloatList reverses this element by element.
        putIfPresent("lensDistortion", lensDistortion?.let { JSONArray(it.map { f -> f.toDouble() }) })
        putIfPresent("lensIntrinsicCalibration", lensIntrinsicCalibration?.let { JSONArray(it.map { f -> f.toDouble() }) })
        putIfPresent("distortionCorrectionMode", distortionCorrectionMode)
        putIfPresent("videoStabilizationMode", videoStabilizationMode)
        putIfPresent("opticalStabilizationMode", opticalStabilizationMode)

        putIfPresent("sensorTimestampNs", sensorTimestampNs)
        putIfPresent("timestampSource", timestampSource)
        putIfPresent("gravityTimestampNs", gravityTimestampNs)
        putIfPresent("gyroTimestampNs", gyroTimestampNs)
        putIfPresent("accelTimestampNs", accelTimestampNs)
        // Derived deltas (ms) from the frame's sensor timestamp to the gravity/gyro samples,
        // written only when the timestamp source is REALTIME.
        if (timestampSource == "REALTIME" && sensorTimestampNs != null) {
            putIfPresent("gravityToFrameMs", gravityTimestampNs?.let { (sensorTimestampNs - it) / 1e6 })
            putIfPresent("gyroToFrameMs", gyroTimestampNs?.let { (sensorTimestampNs - it) / 1e6 })
        }

        putIfPresent("exposureTimeNs", exposureTimeNs)
        putIfPresent("sensitivityIso", sensitivityIso)

        putIfPresent("appVersionName", appVersionName)
        putIfPresent("appVersionCode", appVersionCode)
        // Always written. On read, a missing key defaults to 3.
        put("manifestSchemaVersion", manifestSchemaVersion)
        putIfPresent("captureResultSource", captureResultSource)

        // Output-only: fromJson never reads "derived", and the property recomputes it after
        // loading.
        putIfPresent("derived", derived?.toJson())
    }

    // Writes only non-null values, which makes an absent key mean exactly a null field.
    private fun JSONObject.putIfPresent(key: String, value: Any?) {
        if (value != null) put(key, value)
    }

    companion object {
        /**
         * Both a missing key and an explicit JSON null give null. A value of the wrong type makes
         * the get call throw JSONException, which fromJson passes on.
         */
        private fun JSONObject.readString(key: String): String? =
            if (has(key) && !isNull(key)) getString(key) else null

        /**
         * Same presence rule as readString. getInt also throws JSONException when the value cannot
         * be read as an int.
         */
        private fun JSONObject.readInt(key: String): Int? =
            if (has(key) && !isNull(key)) getInt(key) else null

        /**
         * Used for nanosecond timestamps and the version code, whose values can exceed the Int
         * range.
         */
        private fun JSONObject.readLong(key: String): Long? =
            if (has(key) && !isNull(key)) getLong(key) else null

        /**
         * Reads a double and narrows it, so digits beyond Float precision are dropped.
         */
        private fun JSONObject.readFloat(key: String): Float? =
            if (has(key) && !isNull(key)) getDouble(key).toFloat() else null

        /**
         * Kept as Double because appliedScale is declared Double.
         */
        private fun JSONObject.readDouble(key: String): Double? =
            if (has(key) && !isNull(key)) getDouble(key) else null

        /**
         * optJSONArray gives null when the key is absent or holds no array, so the field stays
         * null. An empty array gives an empty list, not null. getDouble throws on a non-numeric
         * element.
         */
        private fun JSONObject.readFloatList(key: String): List<Float>? {
            val arr = optJSONArray(key) ?: return null
            return (0 until arr.length()).map { arr.getDouble(it).toFloat() }
        }

        /**
         * A null input returns null instead of throwing. Malformed values still raise
         * JSONException from the read helpers.
         */
        @Throws(JSONException::class)
        fun fromJson(j: JSONObject?): FrameTransform? {
            // Keys that toJson adds at write time (savedFileMatches, gravityToFrameMs,
            // gyroToFrameMs, derived) are not mapped here. Adding a stored field needs matching
            // lines in toJson and in this constructor call.
            j ?: return null
            return FrameTransform(
                cameraId = j.readString("cameraId"),
                physicalCameraId = j.readString("physicalCameraId"),
                lensRole = j.readString("lensRole"),
                focalLengthMm = j.readFloat("focalLengthMm"),
                apertureF = j.readFloat("apertureF"),
                pixelArrayWidth = j.readInt("pixelArrayWidth"),
                pixelArrayHeight = j.readInt("pixelArrayHeight"),
                physicalSensorWidthMm = j.readFloat("physicalSensorWidthMm"),
                physicalSensorHeightMm = j.readFloat("physicalSensorHeightMm"),
                activeArray = PxRect.fromJson(j.optJSONArray("activeArray")),
                preCorrectionActiveArray = PxRect.fromJson(j.optJSONArray("preCorrectionActiveArray")),
                cropRegion = PxRect.fromJson(j.optJSONArray("cropRegion")),
                zoomRatio = j.readFloat("zoomRatio"),
                sensorOrientationDeg = j.readInt("sensorOrientationDeg"),
                displayRotationDeg = j.readInt("displayRotationDeg"),
                imageRotationDeg = j.readInt("imageRotationDeg"),
                imageProxyWidth = j.readInt("imageProxyWidth"),
                imageProxyHeight = j.readInt("imageProxyHeight"),
                imageProxyCropRect = PxRect.fromJson(j.optJSONArray("imageProxyCropRect")),
                sourceJpegWidth = j.readInt("sourceJpegWidth"),
                sourceJpegHeight = j.readInt("sourceJpegHeight"),
                sourceExifOrientation = j.readInt("sourceExifOrientation"),
                appliedRotationCwDeg = j.optInt("appliedRotationCwDeg", 0),
                appliedMirrorHorizontal = j.optBoolean("appliedMirrorHorizontal", false),
                appliedScale = j.readDouble("appliedScale"),
                savedWidth = j.readInt("savedWidth"),
                savedHeight = j.readInt("savedHeight"),
                savedFileWidth = j.readInt("savedFileWidth"),
                savedFileHeight = j.readInt("savedFileHeight"),
                savedFileExifOrientation = j.readInt("savedFileExifOrientation"),
                lensDistortion = j.readFloatList("lensDistortion"),
                lensIntrinsicCalibration = j.readFloatList("lensIntrinsicCalibration"),
                distortionCorrectionMode = j.readInt("distortionCorrectionMode"),
                videoStabilizationMode = j.readInt("videoStabilizationMode"),
                opticalStabilizationMode = j.readInt("opticalStabilizationMode"),
                sensorTimestampNs = j.readLong("sensorTimestampNs"),
                timestampSource = j.readString("timestampSource"),
                gravityTimestampNs = j.readLong("gravityTimestampNs"),
                gyroTimestampNs = j.readLong("gyroTimestampNs"),
                accelTimestampNs = j.readLong("accelTimestampNs"),
                exposureTimeNs = j.readLong("exposureTimeNs"),
                sensitivityIso = j.readInt("sensitivityIso"),
                appVersionName = j.readString("appVersionName"),
                appVersionCode = j.readLong("appVersionCode"),
                manifestSchemaVersion = j.optInt("manifestSchemaVersion", 3),
                captureResultSource = j.readString("captureResultSource")
            )
        }
    }
}
