/*
 * A named, typed obstacle with an id; either of its millimetre coordinates may be null.
 */
package com.bravalor.capture.domain

data class Obstacle(val id: String, val name: String, val type: String, val xMm: Double?, val yMm: Double?)
