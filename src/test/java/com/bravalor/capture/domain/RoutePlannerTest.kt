/*
 * Checks the route planner against the example L-shaped room and a plain rectangle. It covers
 * waypoint ids and their order, the vertices each overview expects to see, corner fallbacks when
 * the field of view is narrow, occlusion behind the inner corner, and the comparators that order
 * candidates and seen vertices. Each test instance parses the first room from example/room.json
 * and plans it at a 55° horizontal field of view. The helpers look up a target by waypoint id and
 * gather every vertex that a required waypoint sees or aims at.
 */
package com.bravalor.capture.domain

import com.bravalor.capture.domain.PlanGeometry.P
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutePlannerTest {
    /**
     * The relative path resolves against the working directory of the test run, so the tests need
     * to start from the module root.
     */
    private val room = RoomPlan.parseAll(File("example/room.json").readText(), "example")[0]
    private val route = RoutePlanner.build(room, 55.0)
    /**
     * first throws when no waypoint has the id, so a missing waypoint fails the test instead of
     * yielding null.
     */
    private fun target(id: String) = route.waypoints.first { it.id == id }.target

    /**
     * This is the union, over required waypoints only, of expected-visible ids plus the aim-at
     * vertex when one is set. It is compared to all vertex ids to prove full coverage.
     */
    private fun seenByRequired(r: RouteTemplate) = r.waypoints.filter { it.required }
        .flatMap { it.target.expectedVisibleVertexIds + listOfNotNull(it.target.aimAtVertexId) }.toSet()

    @Test
    fun `an L-shaped room with an arc wall gets overviews, walls, openings, ceiling and obstacle waypoints`() {
        assertEquals(RouteTemplate.PLANNER_VERSION, route.templateVersion)
        assertEquals("kitchen", route.roomId)
        // The planned field of view echoes the 55.0 given to build exactly, with zero tolerance.
        assertEquals(55.0, route.plannedHfovDeg!!, 0.0)
        assertEquals(listOf("A", "B", "C", "D", "E", "F"), route.vertices.map { it.id })
        // Overviews stand only at A, B, C and F. Walls then follow the outline in vertex order,
        // and openings, ceiling zones and the obstacle come last.
        assertEquals(
            listOf(
                "overview_A", "overview_B", "overview_C", "overview_F",
                "wall_A_B", "wall_B_C", "wall_C_D", "wall_D_E", "wall_E_F", "wall_F_A",
                "opening_door", "opening_win", "ceiling_base", "ceiling_soffit", "obstacle_rad",
            ),
            route.waypoints.map { it.id },
        )
        // Lists are compared in order, so the order in which the planner reports seen vertices is
        // part of what is checked.
        assertEquals(listOf("D", "C", "E"), target("overview_A").expectedVisibleVertexIds)
        assertEquals(listOf("F", "D"), target("overview_B").expectedVisibleVertexIds)
        assertEquals(listOf("A"), target("overview_C").expectedVisibleVertexIds)
        assertEquals(listOf("B", "D"), target("overview_F").expectedVisibleVertexIds)
        // The stand position is in millimetres with a 1 mm tolerance, while the aim must be 45° to
        // within 1e-9.
        assertEquals(424.0, target("overview_A").standAtXMm!!, 1.0)
        assertEquals(45.0, target("overview_A").aimDirectionDeg!!, 1e-9)
        assertEquals(listOf("E", "F"), target("opening_win").wallVertexIds)
        assertEquals("base", target("ceiling_base").zoneId)
        assertEquals("rad", target("obstacle_rad").obstacleId)
        // At 55° the plan needs no extras: every waypoint is required and keeps the default aim of
        // its type.
        route.waypoints.forEach {
            assertTrue(it.required)
            assertFalse(it.id.startsWith("extra:"))
            assertEquals(Waypoint.defaultAim(it.type), it.aim)
        }
        // The plan sketch reads the overview's stand and aim and draws the view cone.
        val sketch = PlanSketch.build(room, route, route.waypoints[0])
        // 27.5 is half of the planned 55°. The three highlight dots match the three vertices that
        // overview_A expects to see.
        assertEquals(27.5, sketch.halfFovDeg!!, 0.0)
        assertEquals(3, sketch.highlightDots.size)
    }

    @Test
    fun `every vertex is seen by a required waypoint, with corner shots where the overviews fall short`() {
        assertEquals(room.vertices.map { it.id }.toSet(), seenByRequired(route))
        // At 10° the overviews reach fewer vertices, yet coverage stays complete because corner
        // targets of type EXTRA are added.
        val narrow = RoutePlanner.build(room, 10.0)
        assertEquals(room.vertices.map { it.id }.toSet(), seenByRequired(narrow))
        val corners = narrow.waypoints.filter { it.target.kind == "corner" }
        assertTrue(corners.isNotEmpty())
        corners.forEach { assertEquals(WaypointType.EXTRA, it.type) }
    }

    @Test
    fun `a vertex behind the inner corner of the L is not visible`() {
        val segs = PlanGeometry.outline(room.vertices)
        // The start of each outline segment forms the polygon that visible receives.
        val poly = segs.map { it.a }
        val nearB = P(5.576, 0.424)
        assertFalse(PlanGeometry.visible(nearB, P(3.0, 6.0), segs, poly))
        assertTrue(PlanGeometry.visible(nearB, P(0.0, 6.0), segs, poly))
        // E lies inside the field of view from B (20° off the aim), yet is left out.
        assertTrue(PlanGeometry.angleDiffDeg(PlanGeometry.angleDeg(P(3.0, 6.0) - nearB), 135.0) < 27.5)
        // The angle check above shows E is within the half field of view, so its absence here
        // comes from visibility, not from the angle.
        assertFalse("E" in target("overview_B").expectedVisibleVertexIds)
    }

    @Test
    fun `candidates go by vertex index and seen vertices by 5 degree steps off the aim, farther first`() {
        val c = RoutePlanner.Candidate(2, P(0.0, 0.0), 0.0)
        val pts = listOf(P(1.0, 0.05), P(3.0, 0.0), P(1.0, 0.0), P(1.0, 1.0))
        // Indices 1 and 2 lie on the 0° aim, and the farther one, 1 at distance 3, comes first.
        // Index 0 is about 2.9° off and lands after them despite its slightly larger distance.
        // Index 3 at 45° is last.
        assertEquals(listOf(1, 2, 0, 3), pts.indices.sortedWith(ThenByDistanceComparator(AimAngleComparator(pts, c), pts, c)))
        val cs = listOf(c, RoutePlanner.Candidate(0, P(1.0, 1.0), 90.0))
        // Sorting goes by vertexIndex ascending, so input order 2, 0 comes out as 0, 2.
        assertEquals(listOf(0, 2), cs.sortedWith(VertexIndexComparator()).map { it.vertexIndex })
    }

    @Test
    fun `a rectangle is shot from each corner toward the opposite one`() {
        // A 4000 × 3000 mm rectangle whose four vertices, listed counterclockwise, become A to D.
        val rect = RoomPlan.parseAll("""{"vertices":[{"xMm":0,"yMm":0},{"xMm":4000,"yMm":0},{"xMm":4000,"yMm":3000},{"xMm":0,"yMm":3000}]}""", "t")[0]
        val overviews = RoutePlanner.build(rect, 55.0).waypoints.filter { it.type == WaypointType.OVERVIEW }
        assertEquals(listOf("A", "B", "C", "D"), overviews.map { it.target.standAtVertexId })
        // single() fails unless each corner sees exactly one vertex, which is the diagonally
        // opposite one.
        assertEquals(listOf("C", "D", "A", "B"), overviews.map { it.target.expectedVisibleVertexIds.single() })
    }
}
