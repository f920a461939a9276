package com.bravalor.capture.domain

internal class VertexIndexComparator<T>: Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both elements must be Candidate; any other type fails the cast.
        return compareValues((a as RoutePlanner.Candidate).vertexIndex, (b as RoutePlanner.Candidate).vertexIndex)
    }
}
