package com.bravalor.capture.domain

/**
 * Camera orientation helpers: quaternion angles, quarter-turn snapping of the
 * horizon roll, and elevation/roll derived from a gravity vector.
 */
object OrientationMath {

    /** Angle between two unit quaternions, in degrees. */
    fun quatAngleDeg(a: FloatArray, b: FloatArray): Float {
        // Same dot product as a 4D vector; q and -q are the same rotation, hence the abs on the
        // next line.
        val dot = (a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3]).toDouble()
        // Rounding can push |dot| just above 1, which would make acos return NaN.
        val d = kotlin.math.abs(dot).coerceAtMost(1.0)
        return Math.toDegrees(2 * kotlin.math.acos(d)).toFloat()
    }

    /**
     * Snap roll to the nearest quarter turn: 0, 90, 180 or -90.
     */
    fun quarterTurn(horizonRollDeg: Float): Int = when {
        // Exactly ±135 falls through to ±90, and exactly ±45 to 0.
        horizonRollDeg > 135f || horizonRollDeg < -135f -> 180
        horizonRollDeg > 45f -> 90
        horizonRollDeg < -45f -> -90
        else -> 0
    }

    /**
     * How far the horizon roll is from its nearest quarter turn, in degrees (0 =
     * square).
     */
    fun rollDeviationDeg(horizonRollDeg: Float): Float {
        var d = horizonRollDeg - quarterTurn(horizonRollDeg)
        // Wraps across ±180: roll -170 snaps to 180, giving d = -350, which becomes 10.
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return kotlin.math.abs(d)
    }

    /** Elevation (vs the horizontal plane) and horizon roll, in degrees. */
    data class CameraOrientation(val elevationDeg: Float, val horizonRollDeg: Float)

    /**
     * Derive elevation and horizon roll from a gravity vector. Returns null for a
     * near-zero vector. When the vector has almost no x/y component the horizon is
     * undefined and the roll is reported as 0.
     */
    fun fromGravity(x: Float, y: Float, z: Float): CameraOrientation? {
        val n = kotlin.math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
        /**
         * A near-zero vector has no direction, and dividing by n would blow up.
         */
        if (n < 1e-3f) return null
        val ux = x / n
        val uy = y / n
        val uz = z / n
        // pitch-up positive: (0,0,-1) is level-ahead, elevation 0; straight up 90
        val elevationDeg = Math.toDegrees(
            kotlin.math.asin((-uz).coerceIn(-1f, 1f).toDouble())
        ).toFloat()
        // horizon tilt of the image
        val horiz = kotlin.math.sqrt((ux * ux + uy * uy).toDouble()).toFloat()
        /**
         * Below 0.05 of unit length the x/y direction is mostly sensor noise.
         */
        val roll = if (horiz < 0.05f) 0f
        else Math.toDegrees(kotlin.math.atan2(ux.toDouble(), uy.toDouble())).toFloat()
        return CameraOrientation(elevationDeg, roll)
    }
}
