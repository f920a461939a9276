package com.bravalor.capture.domain

import com.bravalor.capture.domain.PlanGeometry.P

/**
 * Планировщик маршрута: из плана помещения строит [RouteTemplate] — обзоры из углов, стыки стен
 * с потолком, проёмы, потолок по зонам и препятствия. Обзоры подбираются так, чтобы каждую
 * вершину было видно хотя бы с одной обязательной точки; что не видно ни с одной — добирается
 * кадром угла.
 */
object RoutePlanner {

    /** Отступ точки стояния от вершины внутрь помещения, м; при выходе за контур делится пополам. */
    private val STAND_OFFSETS_M = listOf(0.6, 0.3, 0.15, 0.075)

    /** Точка стояния у вершины [vertexIndex] (м) и направление взгляда внутрь помещения. */
    data class Candidate(val vertexIndex: Int, val stand: P, val aimDeg: Double)

    fun build(room: RoomPlan, hfovDeg: Double): RouteTemplate {
        val base = RouteTemplate(
            templateVersion = RouteTemplate.PLANNER_VERSION,
            roomId = room.roomId,
            roomName = room.name,
            vertices = room.vertices.map { RouteVertex(it.id, it.label, it.xMm, it.yMm) },
            waypoints = emptyList(),
            plannedHfovDeg = hfovDeg,
        )
        val ids = room.vertices.map { it.id }
        val segs = PlanGeometry.outline(room.vertices)
        val poly = segs.map { it.a }
        val pts = room.vertices.map { P(it.xMm / 1000.0, it.yMm / 1000.0) }

        // Жадное покрытие: каждый раз берём обзор, который добавляет больше всего невидимых
        // ещё вершин; при равенстве — с меньшим индексом вершины.
        val seen = candidates(pts, segs).sortedWith(VertexIndexComparator())
            .associateWith { visibleFrom(it, pts, segs, poly, hfovDeg) }
        val covered = mutableSetOf<Int>()
        val chosen = mutableListOf<Candidate>()
        while (true) {
            val best = seen.entries.maxByOrNull { (_, v) -> v.count { it !in covered } } ?: break
            if (best.value.none { it !in covered }) break
            chosen += best.key
            covered += best.value
        }

        val overviews = chosen.sortedWith(VertexIndexComparator()).map { c ->
            val at = base.labelOf(ids[c.vertexIndex])
            val visible = seen.getValue(c).map { ids[it] }
            Waypoint(
                id = "overview_${ids[c.vertexIndex]}",
                type = WaypointType.OVERVIEW,
                required = true,
                label = "Обзор от угла $at",
                instruction = "Встаньте у угла $at, держите телефон ровно и снимите помещение: " +
                    "в кадре углы ${visible.joinToString(", ") { base.labelOf(it) }}",
                target = WaypointTarget(
                    kind = "overview",
                    standAtVertexId = ids[c.vertexIndex],
                    standAtXMm = c.stand.x * 1000,
                    standAtYMm = c.stand.y * 1000,
                    aimDirectionDeg = c.aimDeg,
                    expectedVisibleVertexIds = visible,
                ),
                aim = Waypoint.defaultAim(WaypointType.OVERVIEW),
            )
        }

        val corners = ids.indices.filter { it !in covered }.map { i ->
            val name = base.labelOf(ids[i])
            Waypoint(
                id = "corner_${ids[i]}",
                type = WaypointType.EXTRA,
                required = true,
                label = "Угол $name",
                instruction = "Угол $name не виден с точек обзора: снимите его отдельно, отойдя на пару шагов",
                target = WaypointTarget(kind = "corner", aimAtVertexId = ids[i], reason = "coverage"),
                aim = Waypoint.defaultAim(WaypointType.EXTRA),
            )
        }

        val walls = ids.indices.map { i ->
            val a = ids[i]
            val b = ids[(i + 1) % ids.size]
            val wall = "${base.labelOf(a)}–${base.labelOf(b)}"
            Waypoint(
                id = "wall_${a}_$b",
                type = WaypointType.WALL_CEILING,
                required = true,
                label = "Стык $wall",
                instruction = "Снимите стык потолка со стеной $wall: поднимите телефон, чтобы стык был в кадре",
                target = WaypointTarget(kind = "wall", wallVertexIds = listOf(a, b)),
                aim = Waypoint.defaultAim(WaypointType.WALL_CEILING),
            )
        }

        // Проёмы одной группы (groupId) снимаются одним кадром.
        val openings = room.openings.groupBy { it.groupId ?: it.id }.map { (group, list) ->
            val first = list.first()
            val wall = "${base.labelOf(first.fromVertexId)}–${base.labelOf(first.toVertexId)}"
            val what = when (first.type) {
                "door" -> "Дверь"
                "window" -> "Окно"
                else -> "Проём"
            }
            Waypoint(
                id = "opening_$group",
                type = WaypointType.OPENING,
                required = true,
                label = "$what на стене $wall",
                instruction = "Снимите ${what.lowercase()} на стене $wall целиком, с откосами",
                target = WaypointTarget(
                    kind = "opening",
                    wallVertexIds = listOf(first.fromVertexId, first.toVertexId),
                    openingId = first.id,
                    openingIds = list.map { it.id },
                ),
                aim = Waypoint.defaultAim(WaypointType.OPENING),
            )
        }

        // Потолок целиком ("base") и каждая зона потолка отдельно.
        val ceiling = (listOf<CeilingZone?>(null) + room.ceilingZones).map { z ->
            val name = z?.let { it.name ?: it.id }
            Waypoint(
                id = "ceiling_${z?.id ?: "base"}",
                type = WaypointType.CEILING_LEVEL,
                required = true,
                label = name?.let { "Потолок: $it" } ?: "Потолок",
                instruction = if (z == null) {
                    "Встаньте в центре помещения и снимите потолок, направив телефон вверх"
                } else {
                    "Снимите зону потолка «$name» (высота ${z.heightMm} мм), направив телефон вверх"
                },
                target = WaypointTarget(kind = "ceilingZone", zoneId = z?.id ?: "base"),
                aim = Waypoint.defaultAim(WaypointType.CEILING_LEVEL),
            )
        }

        val obstacles = room.obstacles.map { o ->
            Waypoint(
                id = "obstacle_${o.id}",
                type = WaypointType.OBSTACLE,
                required = true,
                label = "Препятствие: ${o.name}",
                instruction = "Встаньте рядом с «${o.name}» и снимите стены и пол за ним",
                target = WaypointTarget(kind = "obstacle", obstacleId = o.id),
                aim = Waypoint.defaultAim(WaypointType.OBSTACLE),
            )
        }

        return base.copy(waypoints = overviews + corners + walls + openings + ceiling + obstacles)
    }

    /**
     * Для каждой вершины — точка стояния на биссектрисе угла внутрь контура (у входящего угла
     * биссектриса разворачивается), взгляд вдоль неё. Вершина, у которой такой точки нет, пропускается.
     */
    private fun candidates(pts: List<P>, segs: List<PlanGeometry.Seg>): List<Candidate> {
        val ccw = PlanGeometry.signedArea(pts) >= 0.0
        return pts.indices.mapNotNull { i ->
            val v = pts[i]
            val prev = pts[(i - 1 + pts.size) % pts.size]
            val next = pts[(i + 1) % pts.size]
            var dir = ((prev - v).norm() + (next - v).norm()).norm()
            if (dir.len() < 1e-9) {
                // Вершина на прямой: нормаль внутрь — слева от обхода для CCW, справа для CW.
                val d = (next - prev).norm()
                dir = if (ccw) P(-d.y, d.x) else P(d.y, -d.x)
            }
            STAND_OFFSETS_M.firstNotNullOfOrNull { off ->
                listOf(dir, dir * -1.0).firstOrNull { PlanGeometry.pointInOutline(v + it * off, segs) }
                    ?.let { Candidate(i, v + it * off, PlanGeometry.angleDeg(it)) }
            }
        }
    }

    /**
     * Индексы вершин, видимых с точки стояния в пределах угла обзора: сначала ближе к оси
     * взгляда (шагами по 5°), при равенстве — дальние.
     */
    private fun visibleFrom(c: Candidate, pts: List<P>, segs: List<PlanGeometry.Seg>, poly: List<P>, hfovDeg: Double): List<Int> =
        pts.indices
            .filter { i ->
                PlanGeometry.angleDiffDeg(PlanGeometry.angleDeg(pts[i] - c.stand), c.aimDeg) <= hfovDeg / 2 &&
                    PlanGeometry.visible(c.stand, pts[i], segs, poly)
            }
            .sortedWith(ThenByDistanceComparator(AimAngleComparator(pts, c), pts, c))
}
