package com.bravalor.capture.domain

/** A perimeter vertex with a label, coordinates in millimetres and an optional arc. */
data class PlanVertex(val id: String, val label: String, val xMm: Double, val yMm: Double, val arc: ArcSpec?)
