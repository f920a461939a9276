package com.bravalor.capture.domain

internal class ThenByDistanceComparator<T>(
    private val prev: Comparator<T>,
    private val pts: List<PlanGeometry.P>,
    private val c: RoutePlanner.Candidate,
) : Comparator<T> { // Descending by stand distance

    override fun compare(a: T, b: T): Int {
        var first = prev.compare(a, b)
        // Only breaks a tie from prev. Here b's distance comes first, so farther points sort
        // earlier.
        if (first == 0) first = compareValues(pts[(b as Number).toInt()].minus(c.stand)
            .len(), pts[(a as Number).toInt()].minus(c.stand).len())
        return first
    }
}
