/*
 * Describes one camera: lens facing, focal lengths, optional sensor size and field of view, and
 * depth support.
 */
package com.bravalor.capture.domain

data class CameraInfo(
    val id: String,
    val lensFacing: String,
    val focalLengthsMm: List<Float>,
    val sensorSizeMm: Pair<Float, Float>?,
    val fieldOfViewDeg: Pair<Float, Float>?,
    val supportsDepth: Boolean,
)
