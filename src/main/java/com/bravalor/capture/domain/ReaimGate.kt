package com.bravalor.capture.domain

/** Decides when the user has really re-aimed: a large rotation, a lot of motion, or a change of scene. */
object ReaimGate {

    /**
     * Any single condition is enough, and each threshold counts when reached. A null Hamming
     * distance only skips the scene check.
     */
    fun passed(
        t: CaptureThresholds,
        maxRotationDeg: Float,
        strongMotionMs: Long,
        hammingToLastFrame: Int?,
    ): Boolean {
        if (maxRotationDeg >= t.reaimRotationDeg) return true
        if (strongMotionMs >= t.reaimMotionMs) return true
        if (hammingToLastFrame != null && hammingToLastFrame >= t.reaimSceneHamming) return true
        return false
    }
}
