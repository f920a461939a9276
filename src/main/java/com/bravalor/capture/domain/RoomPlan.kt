/*
 * Turns JSON room measurements into RoomPlan values. parseAll accepts three shapes: a top-level
 * array, a wrapper object with a "rooms" array, or a single room object. It passes each root and
 * its position to parse. parse builds the vertex outline first, because ceiling zones and openings
 * look vertices up by id through a map. Missing ids, labels and names get defaults built from the
 * index. Invalid input raises IllegalArgumentException, or an org.json exception when a required
 * key read with a get call is missing.
 */
package com.bravalor.capture.domain

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot

data class RoomPlan(
    val roomId: String,
    val name: String,
    val source: String,
    val vertices: List<PlanVertex>,
    val heightMm: Int?,
    val ceilingZones: List<CeilingZone>,
    val openings: List<Opening>,
    val obstacles: List<Obstacle>,
    val raw: JSONObject,
) {
    fun vertex(id: String): PlanVertex? = vertices.find { it.id == id }
    /**
     * Falls back to the raw id when no vertex matches, so the result is never null.
     */
    fun labelOf(id: String): String = vertex(id)?.label ?: id

    companion object {
        fun parseAll(text: String, source: String): List<RoomPlan> {
            val trimmed = text.trim()
            val roots: List<JSONObject> = if (trimmed.startsWith("[")) {
                val arr = JSONArray(trimmed)
                (0 until arr.length()).map { arr.getJSONObject(it) }
            } else {
                val obj = JSONObject(trimmed)
                val rooms = obj.optJSONArray("rooms")
                // "rooms" считаем списком комнат, только если у самого объекта нет ни
                // "measurement", ни "vertices".
                val isNestedRooms = !obj.has("measurement") && !obj.has("vertices")
                if (rooms != null && isNestedRooms) {
                    (0 until rooms.length()).map { rooms.getJSONObject(it) }
                } else {
                    listOf(obj)
                }
            }
            // The index feeds the default room id and name, so the second root with no ids becomes
            // "room-2".
            return roots.mapIndexed { i, r -> parse(r, source, i) }
        }

        fun parse(root: JSONObject, source: String, index: Int = 0): RoomPlan {
            // Without a "measurement" object, vertices and heightMm are read from the root itself.
            // Zones, openings and obstacles are always read from the root.
            val m = root.optJSONObject("measurement") ?: root
            val verticesArr = m.optJSONArray("vertices")
                ?: throw IllegalArgumentException("В помещении нет measurement.vertices[]")
            if (verticesArr.length() < 3)
                throw IllegalArgumentException("Контур помещения: нужно минимум 3 точки")

            val vertices = (0 until verticesArr.length()).map { i ->
                val v = verticesArr.getJSONObject(i)
                val letter = letterFor(i)
                // The label defaults to the position letter, and the id defaults to the label. For
                // example, vertex 2 with neither label nor id gets "C" for both.
                val label = v.optString("label").ifBlank { letter }
                val id = v.optString("id").ifBlank { label }
                val arc = v.optJSONObject("arc")?.let {
                    val sag = it.optDouble("sagittaMm", Double.NaN)
                    ArcSpec(sagittaMm = sag, side = it.optString("side", "out"))
                }
                PlanVertex(
                    id = id, label = label,
                    xMm = v.getDouble("xMm"), yMm = v.getDouble("yMm"),
                    arc = arc?.takeIf { it.sagittaMm.isFinite() && it.sagittaMm > 0 },
                )
            }
            val ids = vertices.map { it.id }.toSet()
            // Duplicates are rejected because the later vmap lookups by id need one vertex per id.
            // A collision can also come from an explicit id that equals another vertex's default
            // letter.
            if (ids.size != vertices.size)
                throw IllegalArgumentException("У вершин помещения повторяются id")

            // A missing, zero or negative height becomes null.
            val h = m.optInt("heightMm", 0).takeIf { it > 0 }
            val vmap = vertices.associateBy { it.id }

            val zones = mutableListOf<CeilingZone>()
            root.optJSONArray("ceilingZones")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val z = arr.getJSONObject(i)
                    val b = z.optJSONArray("boundary") ?: continue
                    val pts = (0 until b.length()).map { k ->
                        val p = b.getJSONObject(k)
                        // A point that names a vertex copies that vertex's id, label and
                        // coordinates and records the vertex id in the last field. A free point
                        // gets an id such as "z1p2" for zone 1, point 2.
                        val vid = p.optString("vertexId").ifBlank { null }
                        if (vid != null) {
                            val vv = vmap[vid]
                                ?: throw IllegalArgumentException("Зона ${z.optString("id")}: нет вершины $vid")
                            ZonePoint(vv.id, vv.label, vv.xMm, vv.yMm, vv.id)
                        } else {
                            val pid = p.optString("id").ifBlank { "z${i + 1}p${k + 1}" }
                            ZonePoint(pid, p.optString("label").ifBlank { pid },
                                p.getDouble("xMm"), p.getDouble("yMm"), null)
                        }
                    }
                    // A zone with fewer than three points is skipped without an error, just as one
                    // without a boundary is skipped by continue.
                    if (pts.size >= 3) zones += CeilingZone(
                        id = z.optString("id").ifBlank { "zone${i + 1}" },
                        name = z.optString("name").ifBlank { null },
                        heightMm = z.getInt("heightMm"),
                        boundary = pts,
                    )
                }
            }

            val openings = mutableListOf<Opening>()
            root.optJSONArray("openings")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val fromId = o.getString("fromVertexId")
                    val toId = o.getString("toVertexId")
                    val a = vmap[fromId] ?: throw IllegalArgumentException("Проём: нет вершины $fromId")
                    val b = vmap[toId] ?: throw IllegalArgumentException("Проём: нет вершины $toId")
                    val wallLen = hypot(b.xMm - a.xMm, b.yMm - a.yMm)
                    val width = o.getDouble("widthMm")
                    val refId = o.optString("offsetFromVertexId").ifBlank { fromId }
                    // The stored offset is always measured from the from-vertex. On a 4000 mm wall
                    // with a 900 mm opening, centered gives 1550. An offset of 300 measured from
                    // the to-vertex gives 4000 - 300 - 900 = 2800. centered takes precedence over
                    // offsetFromVertexId.
                    val offset = when {
                        o.optBoolean("centered", false) -> (wallLen - width) / 2.0
                        refId == toId -> wallLen - o.optDouble("offsetMm", 0.0) - width
                        else -> o.optDouble("offsetMm", 0.0)
                    }
                    openings += Opening(
                        id = o.optString("id").ifBlank { "o${i + 1}" },
                        fromVertexId = fromId, toVertexId = toId,
                        offsetFromStartMm = offset, widthMm = width,
                        heightMm = o.getDouble("heightMm"),
                        sillMm = o.optDouble("sillMm", 0.0),
                        type = o.optString("type", "door"),
                        groupId = o.optString("groupId").ifBlank { null },
                    )
                }
            }

            val obstacles = mutableListOf<Obstacle>()
            root.optJSONArray("obstacles")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // The name falls back to the type and then to a default word. Coordinates stay
                    // null when their keys are absent.
                    obstacles += Obstacle(
                        id = o.optString("id").ifBlank { "x${i + 1}" },
                        name = o.optString("name").ifBlank { o.optString("type", "препятствие") },
                        type = o.optString("type", "other"),
                        xMm = if (o.has("xMm")) o.getDouble("xMm") else null,
                        yMm = if (o.has("yMm")) o.getDouble("yMm") else null,
                    )
                }
            }

            // The id is taken from "roomId", then "id", then the position. The name likewise tries
            // "name", then "title", then the position.
            val roomId = root.optString("roomId").ifBlank { root.optString("id") }
                .ifBlank { "room-${index + 1}" }
            val roomName = root.optString("name").ifBlank { root.optString("title") }
                .ifBlank { "Помещение ${index + 1}" }

            return RoomPlan(roomId, roomName, source, vertices, h, zones, openings, obstacles, root)
        }

        fun letterFor(i: Int): String {
            // Letters cycle through A to Z, and from index 26 on the cycle number is appended: 26
            // gives "A1", 27 gives "B1", 52 gives "A2".
            val base = ('A' + (i % 26)).toString()
            return if (i < 26) base else base + i / 26
        }
    }
}
