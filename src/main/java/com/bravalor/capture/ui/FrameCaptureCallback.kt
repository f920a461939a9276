/*
 * Handles the outcome of one still capture for a single waypoint. On success it encodes the JPEG,
 * snapshots size, crop and rotation, closes the proxy, and scores quality from the activity's luma
 * snapshot. Unless the shot is manual, a blurry, badly exposed or near-duplicate frame is counted
 * as rejected and dropped. Accepted frames go to the session along with an auto-shutter log and a
 * lambda that builds the CapturedFrame from the save result; feedback and waypoint advance then
 * run on the UI thread. The rejection, success and error paths each clear activity.isCapturing so
 * another capture can start.
 */
package com.bravalor.capture.ui

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import com.bravalor.capture.domain.AutoShutterLog
import com.bravalor.capture.domain.CameraInfo
import com.bravalor.capture.domain.CaptureSession
import com.bravalor.capture.domain.CapturedFrame
import com.bravalor.capture.domain.FrameQuality
import com.bravalor.capture.domain.IntendedTarget
import com.bravalor.capture.domain.OrientationMath
import com.bravalor.capture.domain.PxRect
import com.bravalor.capture.domain.StillnessDetector
import com.bravalor.capture.domain.Waypoint

class FrameCaptureCallback internal constructor(
    private val activity: CaptureActivity,
    private val manualOverride: Boolean,
    private val waypoint: Waypoint
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        // The JPEG and image info are read before close(), because a closed ImageProxy's buffers
        // and crop rect can no longer be used.
        val jpeg = activity.imageProxyToJpeg(image)
        val infoData = CaptureActivity.ImageInfoSnapshot(
            image.width,
            image.height,
            PxRect(image.cropRect.left, image.cropRect.top, image.cropRect.right, image.cropRect.bottom),
            image.imageInfo.rotationDegrees,
            image.imageInfo.timestamp
        )
        image.close()
        // Quality is measured on the luma snapshot held by the activity, not on the captured image
        // itself.
        val snapshot = activity.latestLuma
        val quality = snapshot?.let {
            FrameQuality.evaluate(it.bytes, it.width, it.height, activity.session.thresholds)
        } ?: FrameQuality.evaluate(ByteArray(1), 1, 1, activity.session.thresholds)
        // Manual captures skip every quality check and are always saved.
        if (!manualOverride) {
            // Дубликат — хэш слишком близок к последнему принятому кадру этой точки.
            val isDuplicate = activity.session.lastHashFor(waypoint.id)?.let {
                // With a threshold of 5, distance 3 is a duplicate but 5 is not, because the test
                // is strict. If the waypoint has no earlier hash, the frame is never a duplicate.
                FrameQuality.hammingDistance(it, quality.perceptualHash) < activity.session.thresholds.duplicateHamming
            } ?: false
            // The order of checks sets priority: a frame that is both blurry and badly exposed is
            // counted only as "blurry".
            val rejectReason: String? = when {
                quality.isBlurry -> "blurry"
                quality.isBadExposure -> "exposure"
                isDuplicate -> "duplicate"
                else -> null
            }
            if (rejectReason != null) {
                // Shared activity state is changed on the UI thread, and the method returns
                // without saving the JPEG.
                activity.runOnUiThread {
                    activity.stats.reject(rejectReason)
                    activity.stillness.markMotion()
                    activity.isCapturing = false
                }
                return
            }
        }
        // Orientation, the motion window and camera info are read before saving and captured by
        // the builder lambda below.
        val orientation = activity.stillness.orientation()
        val motion = activity.stillness.snapshot()
        val cam = activity.backCamera()
        val stats = activity.stats
        // The blocked and rejected maps are copied, so later stat changes don't alter this log.
        // The second value is the milliseconds since the target was shown, and the percentiles are
        // taken at 0.1, 0.5 and 0.9.
        val autoShutterLog = AutoShutterLog(
            stats.shownAtEpochMs,
            SystemClock.elapsedRealtime() - stats.shownAtElapsedMs,
            stats.ticks,
            LinkedHashMap(stats.blocked),
            stats.percentile(0.1),
            stats.percentile(0.5),
            stats.percentile(0.9),
            LinkedHashMap(stats.rejected),
            motion.maxAccelDeltaInWindow,
            motion.maxGyroSpeedInWindow,
            motion.stillForMs
        )
        // The lambda turns the session's SaveResult, which carries the attempt, file name and
        // saved sharpness, into the CapturedFrame record.
        activity.session.addFrame(
            { saved -> buildFrame(saved, orientation, motion, cam, quality, autoShutterLog, infoData) },
            waypoint.id,
            jpeg
        )
        activity.runOnUiThread {
            activity.stillness.markMotion()
            // A failure to play the shutter sound is swallowed, so it cannot stop the rest of the
            // UI bookkeeping.
            runCatching { activity.shutterSound.play(0) }
            activity.binding.root.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            activity.stillness.markReference()
            activity.lastCapturedHash = quality.perceptualHash
            activity.advanceWaypoint(true)
            activity.isCapturing = false
        }
    }

    /** Собирает метаданные кадра после того, как сессия сохранила JPEG. */
    private fun buildFrame(
        saved: CaptureSession.SaveResult,
        orientation: OrientationMath.CameraOrientation?,
        motion: StillnessDetector.MotionSnapshot,
        cam: CameraInfo?,
        quality: FrameQuality.QualityResult,
        log: AutoShutterLog,
        info: CaptureActivity.ImageInfoSnapshot
    ): CapturedFrame = CapturedFrame(
        waypoint.id,
        saved.attempt,
        saved.fileName,
        System.currentTimeMillis(),
        orientation?.elevationDeg,
        orientation?.horizonRollDeg,
        motion.gravity?.toList(),
        focalLengthMm = cam?.focalLengthsMm?.firstOrNull(),
        sensorWidthMm = cam?.sensorSizeMm?.first,
        sensorHeightMm = cam?.sensorSizeMm?.second,
        fovHorizontalDeg = cam?.fieldOfViewDeg?.first,
        fovVerticalDeg = cam?.fieldOfViewDeg?.second,
        sharpnessScore = quality.sharpnessScore,
        overexposedFraction = quality.overexposedFraction,
        underexposedFraction = quality.underexposedFraction,
        perceptualHash = quality.perceptualHash,
        savedSharpnessScore = saved.savedSharpness,
        capturedManually = manualOverride,
        autoShutter = log,
        intendedTarget = IntendedTarget.of(waypoint),
        transform = activity.buildTransform(info, saved, motion)
    )

    /**
     * A capture error only releases the capture flag; nothing is counted or recorded.
     */
    override fun onError(exception: ImageCaptureException) {
        activity.isCapturing = false
    }
}
