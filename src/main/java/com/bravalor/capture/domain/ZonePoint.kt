package com.bravalor.capture.domain

/** One point (corner or reference) of a zone, in millimetres. */
data class ZonePoint(
    val id: String,
    val label: String,
    val xMm: Double,
    val yMm: Double,
    /** ID of the PlanVertex this point was snapped to, else null. */
    val roomVertexId: String?,
)
