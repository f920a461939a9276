/*
 * Wraps another index comparator and breaks only its ties by distance from the candidate's stand.
 */
package com.bravalor.capture.domain

internal class ThenByDistanceComparator(
    private val prev: Comparator<Int>,
    private val pts: List<PlanGeometry.P>,
    private val c: RoutePlanner.Candidate,
) : Comparator<Int> { // Descending by stand distance

    override fun compare(a: Int, b: Int): Int {
        var first = prev.compare(a, b)
        // Operands are swapped, so a at distance 3 sorts after b at 5.
        if (first == 0) first = compareValues((pts[b] - c.stand).len(), (pts[a] - c.stand).len())
        return first
    }
}
