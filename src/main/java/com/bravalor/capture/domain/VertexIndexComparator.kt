/*
 * Sorts route candidates in ascending order of their vertexIndex value.
 */
package com.bravalor.capture.domain

internal class VertexIndexComparator : Comparator<RoutePlanner.Candidate> {
    override fun compare(a: RoutePlanner.Candidate, b: RoutePlanner.Candidate): Int {
        return compareValues(a.vertexIndex, b.vertexIndex)
    }
}
