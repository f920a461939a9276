package com.bravalor.capture.domain

/**
 * A route vertex: plan coordinates in millimetres (xMm and yMm both known), or an anchor off the
 * plan (coordinates unknown, for illustration only).
 */
data class RouteVertex(val id: String, val label: String, val xMm: Double?, val yMm: Double?)
