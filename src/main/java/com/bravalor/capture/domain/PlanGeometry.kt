package com.bravalor.capture.domain

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * 2D floor-plan geometry. Coordinates are metres; plan vertices are given in
 * millimetres and converted on the way in.
 */
object PlanGeometry {

    data class P(val x: Double, val y: Double) {
        operator fun plus(o: P) = P(x + o.x, y + o.y)
        operator fun minus(o: P) = P(x - o.x, y - o.y)
        operator fun times(k: Double) = P(x * k, y * k)
        fun len() = hypot(x, y)
        fun norm(): P {
            val l = len()
            return if (l < 1e-12) P(0.0, 0.0) else P(x / l, y / l)
        }
    }

    /** A polygon edge carrying the index of the wall vertex it starts at. */
    data class Seg(val a: P, val b: P, val edgeIndex: Int)

    /** Shoelace signed area; positive when vertices run counter-clockwise (y-up). */
    fun signedArea(pts: List<P>): Double {
        var s = 0.0
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            s += a.x * b.y - b.x * a.y
        }
        return s / 2
    }

    /**
     * Closed outline as line segments, in metres. Arc edges are sampled into a
     * circular arc whose sagitta equals the vertex's recorded sagitta.
     */
    fun outline(vertices: List<PlanVertex>, arcStepRad: Double = PI / 18): List<Seg> {
        val pts = vertices.map { P(it.xMm / 1000.0, it.yMm / 1000.0) }
        // A zero-area ring counts as counter-clockwise.
        val ccw = !(signedArea(pts) < 0.0)
        val segs = mutableListOf<Seg>()
        for (i in vertices.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            val arc = vertices[i].arc
            if (arc == null) {
                segs += Seg(a, b, i)
                continue
            }
            val chord = b - a
            val u = chord.norm()
            // Interior normal: left of the chord for a CCW ring, right for CW.
            val left = if (ccw) P(-u.y, u.x) else P(u.y, -u.x)
            // inward sagittae live on the interior side; out-bulging on the exterior.
            val n = when (arc.side) {
                "in" -> left
                else -> left * -1.0
            }
            val h = arc.sagittaMm / 1000
            // Worked example: chord 2 m and h 1 m give r = (1 + 1) / 2 = 1 m and theta = 4·atan(1)
            // = π, a semicircle.
            val r = (chord.len() * chord.len() / 4 + h * h) / (2 * h)
            val theta = 4 * atan(2 * h / chord.len()) // included angle
            val chordMid = (a + b) * 0.5
            val apex = chordMid + n * h
            // The apex sits h off the chord midpoint along n, and the centre lies r back from the
            // apex along n.
            val center = apex - n * r
            val aStart = atan2(a.y - center.y, a.x - center.x)
            // travel along the arc bulging toward apex
            val cross = (a.x - center.x) * (apex.y - center.y) - (a.y - center.y) * (apex.x - center.x)
            // The cross product's sign picks the rotation from a toward the apex, so sampling runs
            // along the bulge rather than the far side of the circle.
            val dirSign = if (cross >= 0) 1.0 else -1.0
            // At least two pieces per arc. A semicircle at the default π/18 step takes 18.
            val steps = maxOf(2, ceil(theta / arcStepRad).toInt())
            var prev = a
            for (k in 1 until steps) {
                val ang = aStart + dirSign * theta * k / steps
                val p = P(center.x + r * cos(ang), center.y + r * sin(ang))
                segs += Seg(prev, p, i)
                prev = p
            }
            // Ends exactly on b rather than the computed last angle, so rounding never leaves a
            // gap before the next edge.
            segs += Seg(prev, b, i)
        }
        return segs
    }

    /** Ray-cast point-in-polygon over the outline's vertices (treat region as filled). */
    fun pointInPolygon(p: P, poly: List<P>): Boolean {
        var inside = false
        var j = poly.size - 1
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[j]
            // The half-open test counts a vertex on the ray once and skips horizontal edges, so
            // b.y - a.y is never zero below.
            if ((a.y > p.y) != (b.y > p.y)) {
                val x = (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x
                if (p.x < x) inside = !inside
            }
            j = i
        }
        return inside
    }

    /**
     * Segments chain end to start, so their start points are the sampled ring, including points
     * along arcs.
     */
    fun pointInOutline(p: P, segs: List<Seg>): Boolean =
        pointInPolygon(p, segs.map { it.a })

    private fun orient(a: P, b: P, c: P): Double =
        (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)

    /** True iff open segments ab and cd cross at a single interior point. */
    fun properIntersect(a: P, b: P, c: P, d: P): Boolean {
        val d1 = orient(a, b, c); val d2 = orient(a, b, d)
        val d3 = orient(c, d, a); val d4 = orient(c, d, b)
        // Touching or collinear cases fall inside eps and do not count, so a sight line that only
        // grazes a wall corner is not blocked here.
        val eps = 1e-12
        return ((d1 > eps && d2 < -eps) || (d1 < -eps && d2 > eps)) &&
            ((d3 > eps && d4 < -eps) || (d3 < -eps && d4 > eps))
    }

    /**
     * q is visible from s if the open segment does not cross any wall edge and
     * stays inside the outline, so no wall lies between. The segment is sampled
     * at 3 interior points which must all be inside the polygon.
     */
    fun visible(s: P, q: P, segs: List<Seg>, poly: List<P>): Boolean {
        for (seg in segs) if (properIntersect(s, q, seg.a, seg.b)) return false
        // The midpoint samples catch sight lines that leave the room through a vertex or run along
        // a wall, where no proper crossing is found.
        for (t in doubleArrayOf(0.25, 0.5, 0.75)) {
            val m = s + (q - s) * t
            if (!pointInPolygon(m, poly)) return false
        }
        return true
    }

    /** Direction of v in degrees, [-180, 180]. */
    fun angleDeg(v: P): Double = Math.toDegrees(atan2(v.y, v.x))

    /** Absolute angular separation of two directions in degrees, [0, 180]. */
    fun angleDiffDeg(a: Double, b: Double): Double {
        // Kotlin's % keeps the dividend's sign. For 170 and -170, d = 340 becomes -20, so the
        // result is 20.
        var d = (a - b) % 360.0
        if (d > 180) d -= 360
        if (d < -180) d += 360
        return kotlin.math.abs(d)
    }
}
