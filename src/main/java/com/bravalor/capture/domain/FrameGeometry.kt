package com.bravalor.capture.domain

import kotlin.math.atan
import org.json.JSONObject

/**
 * Converts a [FrameTransform] into the equivalent output-pixel pinhole-camera
 * geometry.
 *
 * All values here are pure math with zero Android dependencies.
 */
object FrameGeometry {

    /**
     * @property fxPx horizontal focal length, in output (saved JPEG) pixels.
     * @property fyPx vertical focal length, in output pixels. Kept separate
     *   from [fxPx].
     * @property cxPx principal point x, in output pixels. Always exactly
     *   `savedWidth / 2.0` under this derivation method.
     * @property cyPx principal point y, in output pixels; See [cxPx].
     * @property fovXDeg full horizontal field of view, in degrees.
     * @property fovYDeg full vertical field of view, in degrees.
     * @property usedSensorWidthMm physical width of the sensor region that was
     *   used for this frame, after accounting both for the crop region within
     *   [FrameTransform.activeArray] and for the source JPEG aspect ratio.
     * @property usedSensorHeightMm physical height of that region; see
     *   [usedSensorWidthMm].
     * @property digitalZoom whether the crop region is noticeably smaller than
     *   the active array.
     * @property method description of how the geometry was derived.
     */
    data class Result(
        val fxPx: Double,
        val fyPx: Double,
        val cxPx: Double,
        val cyPx: Double,
        val fovXDeg: Double,
        val fovYDeg: Double,
        val usedSensorWidthMm: Double,
        val usedSensorHeightMm: Double,
        val digitalZoom: Boolean,
        val method: String,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("fxPx", fxPx)
            put("fyPx", fyPx)
            put("cxPx", cxPx)
            put("cyPx", cyPx)
            put("fovXDeg", fovXDeg)
            put("fovYDeg", fovYDeg)
            put("usedSensorWidthMm", usedSensorWidthMm)
            put("usedSensorHeightMm", usedSensorHeightMm)
            put("digitalZoom", digitalZoom)
            put("method", method)
        }
    }

    /**
     * Returns null if the transform doesn't contain enough information to
     * compute the geometry (missing focal length, pixel array size, physical
     * sensor size, source JPEG dimensions or saved dimensions).
     */
    fun compute(t: FrameTransform): Result? {
        // Only null fields return null here; zero sizes are not checked and flow into the
        // divisions below.
        val f = t.focalLengthMm?.toDouble() ?: return null
        val pixW = t.pixelArrayWidth ?: return null
        val pixH = t.pixelArrayHeight ?: return null
        val physW = t.physicalSensorWidthMm?.toDouble() ?: return null
        val physH = t.physicalSensorHeightMm?.toDouble() ?: return null
        // With no active array, the whole pixel array counts as active.
        val active = t.activeArray ?: PxRect(0, 0, pixW, pixH)

        val reportedSrcW = t.sourceJpegWidth?.toDouble() ?: return null
        val reportedSrcH = t.sourceJpegHeight?.toDouble() ?: return null
        val savedW = t.savedWidth?.toDouble() ?: return null
        val savedH = t.savedHeight?.toDouble() ?: return null

        // With no crop region, the whole active array is used; only width and height are read
        // below.
        val region = t.cropRegion ?: PxRect(0, 0, active.width, active.height)
        val sensorLandscape = active.width >= active.height
        val jpegLandscape = reportedSrcW >= reportedSrcH
        // Orient the source JPEG dimensions the same way as the sensor.
        val sw: Double
        val sh: Double
        // A portrait JPEG from a landscape sensor is swapped back, so sw and sh lie along sensor x
        // and y.
        if (sensorLandscape == jpegLandscape) {
            sw = reportedSrcW
            sh = reportedSrcH
        } else {
            sw = reportedSrcH
            sh = reportedSrcW
        }

        val requestedAspect = sw / sh
        val regionAspect = region.width.toDouble() / region.height.toDouble()

        // Largest part of the crop region that matches the source JPEG aspect
        // ratio.
        val usedWpx: Double
        val usedHpx: Double
        // Fit the JPEG aspect inside the crop. Example: a 4000x3000 region with a 16:9 JPEG keeps
        // the full width, and height is 4000 / 1.778 = 2250.
        if (regionAspect > requestedAspect) {
            usedWpx = region.height * requestedAspect
            usedHpx = region.height.toDouble()
        } else {
            usedWpx = region.width.toDouble()
            usedHpx = region.width / requestedAspect
        }

        // Pitch comes from the full pixel array, not the active array.
        val pitchX = physW / pixW
        val pitchY = physH / pixH
        val usedWmm = usedWpx * pitchX
        val usedHmm = usedHpx * pitchY

        // Focal length in source JPEG pixels along each sensor axis.
        val fxSensor = f / (usedWmm / sw)
        val fySensor = f / (usedHmm / sh)

        // The x and y axes swap in the output when an odd quarter-turn rotation
        // and the sensor/JPEG orientation mismatch disagree.
        val rotationSwaps = (t.appliedRotationCwDeg / 90 % 2 == 1) != (sensorLandscape != jpegLandscape)
        val (fxSrc, fySrc) = if (rotationSwaps) Pair(fySensor, fxSensor) else Pair(fxSensor, fySensor)

        // Source dimensions in the output's orientation, matching fxSrc and fySrc.
        val baseW = if (rotationSwaps) sh else sw
        val baseH = if (rotationSwaps) sw else sh

        // Scale onto the saved output's pixel grid; the principal point stays
        // at the centre.
        val sx = savedW / baseW
        val sy = savedH / baseH
        val fx = fxSrc * sx
        val fy = fySrc * sy

        // Digital zoom: the crop region is more than 1% smaller than the active
        // array on either axis.
        val isZoomed = region.width < (active.width * 0.99) || region.height < (active.height * 0.99)

        return Result(
            fxPx = fx,
            fyPx = fy,
            cxPx = savedW / 2.0,
            cyPx = savedH / 2.0,
            fovXDeg = Math.toDegrees(2 * atan(savedW / (2 * fx))),
            fovYDeg = Math.toDegrees(2 * atan(savedH / (2 * fy))),
            usedSensorWidthMm = usedWmm,
            usedSensorHeightMm = usedHmm,
            digitalZoom = isZoomed,
            method = "focal+sensor, principal point = centre",
        )
    }
}
