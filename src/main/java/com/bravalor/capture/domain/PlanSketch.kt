package com.bravalor.capture.domain

import com.bravalor.capture.domain.PlanGeometry.P

/**
 * Plan sketch (assembly logic with no UI dependency). From the room's vertices, openings and
 * ceiling zones, the current target, the finished waypoints and the planned field of view, it
 * picks out only the lines, zone polygons and points drawn over the top view.
 */
data class PlanSketch(
    val contour: List<P>,                    // room outline, in metres
    val labels: List<Pair<String, P>>,       // vertex labels and positions
    val zoneOutlines: List<List<P>>,         // ceiling zone outlines
    val doneWalls: List<List<P>>,            // finished walls (except the waypoint shown now)
    val highlightLines: List<List<P>>,       // walls/openings of the current target, in metres
    val highlightArea: List<P>?,             // ceiling zone fill
    val highlightDots: List<P>,              // highlighted corner/door points
    val stand: P?,                           // stand position (overview)
    val aimDeg: Double?,                     // aim direction (deg)
    val halfFovDeg: Double?,                 // half field of view (deg)
) {
    companion object {
        // mm → m
        private fun P(v: PlanVertex): P = PlanGeometry.P(v.xMm / 1000.0, v.yMm / 1000.0)

        fun build(
            room: RoomPlan,
            route: RouteTemplate,
            current: Waypoint?,
            doneIds: Set<String> = emptySet(),
        ): PlanSketch {
            val contour = PlanGeometry.outline(room.vertices).map { it.a }
            // Follows relatedWaypointId to the related waypoint (current stays when it is not
            // found)
            val resolved = current?.let { wp ->
                if (wp.target.relatedWaypointId == null) wp
                else route.waypoints.firstOrNull { it.id == wp.target.relatedWaypointId } ?: wp
            }
            val t = resolved?.target
            val lines = mutableListOf<List<P>>()
            var area: List<P>? = null
            val dots = mutableListOf<P>()
            var stand: P? = null
            var aim: Double? = null
            // A null target or an unknown kind leaves every highlight empty.
            when (t?.kind) {
                "wall" -> {
                    val chain = buildChain(room, t.wallVertexIds)
                    // buildChain silently drops unknown vertex ids, so fewer than two points leave
                    // nothing to draw.
                    if (chain.size >= 2) lines.add(chain)
                }
                "ceilingZone" -> area = buildZonePoly(contour, room, t.zoneId)
                "corner" -> t.aimAtVertexId?.let { buildVertex(room, it)?.let { p -> dots.add(p) } }
                "opening" -> {
                    // A non-empty openingIds list wins over the single openingId. If both are
                    // absent, no opening lines are drawn.
                    val ids = t.openingIds.ifEmpty { listOfNotNull(t.openingId) }
                    ids.forEach { oid -> buildOpeningSeg(room, oid)?.let { lines.add(it) } }
                    // The wall vertices of an opening are shown as dots, not as a line.
                    buildChain(room, t.wallVertexIds).forEach { dots.add(it) }
                }
                "overview" -> {
                    // standAtXMm/Y come first when present, otherwise standAtVertexId
                    stand = if (t.standAtXMm != null && t.standAtYMm != null) {
                        PlanGeometry.P(t.standAtXMm / 1000.0, t.standAtYMm / 1000.0)
                    } else {
                        t.standAtVertexId?.let { buildVertex(room, it) }
                    }
                    // An explicit direction wins. Otherwise the bearing runs from the stand to the
                    // aim vertex, which needs a resolved stand.
                    aim = t.aimDirectionDeg
                        ?: stand?.let { s ->
                            t.aimAtVertexId?.let { buildVertex(room, it) }?.let { PlanGeometry.angleDeg(it - s) }
                        }
                    t.expectedVisibleVertexIds.forEach { vid -> buildVertex(room, vid)?.let { dots.add(it) } }
                }
            }
            // Finished walls, except the waypoint shown now
            val done = route.waypoints
                .filter { it.id in doneIds && it.target.kind == "wall" && it.id != resolved?.id }
                .mapNotNull { buildChain(room, it.target.wallVertexIds).takeIf { c -> c.size >= 2 } }
            val labels = room.vertices.map { it.label to P(it) }
            val zones = room.ceilingZones.map { z -> z.boundary.map { PlanGeometry.P(it.xMm / 1000.0, it.yMm / 1000.0) } }
            // The view cone is drawn only when both the stand and the aim are resolved. The
            // default 55° full field of view gives a 27.5° half angle.
            val fov = if (stand != null && aim != null) (route.plannedHfovDeg ?: 55.0) / 2.0 else null
            return PlanSketch(contour, labels, zones, done, lines, area, dots, stand, aim, fov)
        }

        private fun buildVertex(room: RoomPlan, id: String): P? = room.vertex(id)?.let { P(it) }
        private fun buildChain(room: RoomPlan, ids: List<String>): List<P> =
            ids.mapNotNull { buildVertex(room, it) }
        private fun buildOpeningSeg(room: RoomPlan, id: String): List<P>? {
            val o = room.openings.firstOrNull { it.id == id } ?: return null
            val a = buildVertex(room, o.fromVertexId) ?: return null
            val b = buildVertex(room, o.toVertexId) ?: return null
            // The opening is placed along the direction from its start vertex to its end vertex.
            // For example, an offset of 500 mm and a width of 900 mm give a segment from 0.5 m to
            // 1.4 m past the start vertex.
            val u = (b - a).norm()
            return listOf(
                a + u * (o.offsetFromStartMm / 1000.0),
                a + u * ((o.offsetFromStartMm + o.widthMm) / 1000.0),
            )
        }
        private fun buildZonePoly(contour: List<P>, room: RoomPlan, zoneId: String?): List<P>? {
            if (zoneId == null) return null
            // The id "base" means the whole room contour, not an entry in ceilingZones.
            if (zoneId == "base") return contour
            return room.ceilingZones.firstOrNull { it.id == zoneId }?.boundary?.map {
                PlanGeometry.P(it.xMm / 1000.0, it.yMm / 1000.0)
            }
        }
    }
}
