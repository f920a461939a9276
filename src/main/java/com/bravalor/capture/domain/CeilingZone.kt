package com.bravalor.capture.domain

/** A named ceiling zone. */
data class CeilingZone(
    val id: String,
    val name: String?,
    val heightMm: Int,
    /** Boundary points of the zone. */
    val boundary: List<ZonePoint>,
)
