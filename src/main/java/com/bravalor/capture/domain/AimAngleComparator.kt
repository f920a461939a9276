package com.bravalor.capture.domain

// Compares point indices by their angle from the aim direction, in 5-degree steps
internal class AimAngleComparator(private val pts: List<PlanGeometry.P>, private val c: RoutePlanner.Candidate) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        // Elements are indices into pts. Rounding angle/5 ties nearby angles: 8° and 12° both give
        // 2.
        return compareValues(
            Math.round(PlanGeometry.angleDiffDeg(PlanGeometry.angleDeg(pts[a] - c.stand), c.aimDeg) / 5.0),
            Math.round(PlanGeometry.angleDiffDeg(PlanGeometry.angleDeg(pts[b] - c.stand), c.aimDeg) / 5.0),
        )
    }
}
