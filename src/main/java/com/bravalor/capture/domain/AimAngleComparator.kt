package com.bravalor.capture.domain

// Compares point indices by their angle from the aim direction, in 5-degree steps
internal class AimAngleComparator<T>(private val pts: List<PlanGeometry.P>, private val c: RoutePlanner.Candidate) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements are indices into pts. Rounding angle/5 ties nearby angles: 8° and 12° both give
        // 2.
        return compareValues(
            Math.round(PlanGeometry.angleDiffDeg(PlanGeometry.angleDeg(pts[(a as Number).toInt()].minus(c.stand)), c.aimDeg) / 5.0),
            Math.round(PlanGeometry.angleDiffDeg(PlanGeometry.angleDeg(pts[(b as Number).toInt()].minus(c.stand)), c.aimDeg) / 5.0),
        )
    }
}
