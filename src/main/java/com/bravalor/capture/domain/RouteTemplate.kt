package com.bravalor.capture.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Шаблон маршрута съёмки: вершины комнаты и пункты съёмки. Версионируется через [templateVersion].
 */
data class RouteTemplate(
  val templateVersion: Int,
  val roomId: String?,
  val roomName: String?,
  val vertices: List<RouteVertex>,
  val waypoints: List<Waypoint>,
  /** HFOV, под который спланирован шаблон; null — не задан. */
  val plannedHfovDeg: Double? = null,
) {
  /** Подпись вершины по id; если вершины нет или подписи нет — сам id. */
  fun labelOf(vertexId: String): String = vertices.firstOrNull { it.id == vertexId }?.label ?: vertexId

  /**
   * Extras from withExtra are always optional, so adding them never changes this count.
   */
  val requiredCount: Int get() = waypoints.count { it.required }

  /**
   * Добавляет необязательный доп-кадр (target kind = "extra") с причиной [reason].
   * Если задан [parent], кадр привязывается к корневому пункту и наследует его цель.
   */
  fun withExtra(reason: String, parent: Waypoint? = null): Pair<RouteTemplate, Waypoint> {
    // id вида extra:N, не совпадающий ни с одним существующим пунктом.
    val n = waypoints.count { it.id.startsWith("extra:") } + 1
    // A count can already be taken as an id. With extra:1 and extra:3 present, n is 3, which is
    // taken, so the id becomes extra:4.
    var idN = n
    var id = "extra:$idN"
    while (waypoints.any { it.id == id }) id = "extra:${++idN}"
    // Корень — пункт, на который ссылается parent через relatedWaypointId; иначе сам parent.
    val root = parent?.target?.relatedWaypointId?.let { rid -> waypoints.firstOrNull { it.id == rid } } ?: parent
    val wp = if (root != null) {
      // Counts points already linked to root. With two extras present, the new label reads "Доп.
      // 3".
      val nth = 1 + waypoints.count { it.target.relatedWaypointId == root.id }
      Waypoint(
        id = id,
        type = WaypointType.EXTRA,
        required = false,
        label = "Доп. $nth: ${root.label}",
        instruction = "Дополнительный кадр к пункту «${root.label}»",
        target = WaypointTarget(
          kind = "extra",
          wallVertexIds = root.target.wallVertexIds,
          zoneId = root.target.zoneId,
          openingId = root.target.openingId,
          openingIds = root.target.openingIds,
          obstacleId = root.target.obstacleId,
          reason = reason,
          relatedWaypointId = root.id,
        ),
        aim = CameraAim.ANY,
      )
    } else {
      Waypoint(
        id = id,
        type = WaypointType.EXTRA,
        required = false,
        label = "Доп.: $reason",
        instruction = "Дополнительный кадр: $reason",
        target = WaypointTarget(kind = "extra", reason = reason),
        aim = CameraAim.ANY,
      )
    }
    // The receiver is unchanged. The new point is returned too, so callers get its generated id.
    return copy(waypoints = waypoints + wp) to wp
  }

  fun toJson(): JSONObject = JSONObject().apply {
    put("templateVersion", templateVersion)
    roomId?.let { put("roomId", it) }
    roomName?.let { put("roomName", it) }
    plannedHfovDeg?.let { put("plannedHfovDeg", it) }
    put("vertices", JSONArray().apply {
      vertices.forEach { v ->
        put(JSONObject().apply {
          put("id", v.id); put("label", v.label)
          // Координаты округляются до целых мм.
          v.xMm?.let { put("xMm", Math.round(it)) }
          v.yMm?.let { put("yMm", Math.round(it)) }
        })
      }
    })
    put("waypoints", JSONArray().apply { waypoints.forEach { put(it.toJson()) } })
  }

  companion object {
    /**
     * Текущая версия планировщика; используется как [RouteTemplate.templateVersion] по умолчанию
     * при разборе JSON в [fromJson].
     */
    const val PLANNER_VERSION = 2

    fun fromJson(j: JSONObject): RouteTemplate {
      // Missing arrays give an empty template. A vertex without "id" still throws.
      val vArr = j.optJSONArray("vertices") ?: JSONArray()
      val wArr = j.optJSONArray("waypoints") ?: JSONArray()
      // A blank roomId or roomName reads back as null, matching toJson, which omits null fields.
      return RouteTemplate(
        // Без поля версии считается текущая версия планировщика.
        templateVersion = j.optInt("templateVersion", PLANNER_VERSION),
        roomId = j.optString("roomId").takeIf { it.isNotBlank() },
        roomName = j.optString("roomName").takeIf { it.isNotBlank() },
        vertices = (0 until vArr.length()).map { i ->
          val v = vArr.getJSONObject(i)
          RouteVertex(
            id = v.getString("id"),
            label = v.optString("label", v.getString("id")),
            xMm = if (v.has("xMm")) v.getDouble("xMm") else null,
            yMm = if (v.has("yMm")) v.getDouble("yMm") else null,
          )
        },
        waypoints = (0 until wArr.length()).map { i -> Waypoint.fromJson(wArr.getJSONObject(i)) },
        plannedHfovDeg = if (j.has("plannedHfovDeg")) j.getDouble("plannedHfovDeg") else null,
      )
    }

    /** Тестовый прямоугольник ABCD: обзоры из углов и стыки стен с потолком. */
    fun legacyTestRectangle(): RouteTemplate {
      val r = "Тестовый прямоугольник"
      val names = listOf("A", "B", "C", "D")
      // Diagonal partners in the rectangle. getValue throws for any name not listed.
      val opposite = mapOf("A" to "C", "B" to "D", "C" to "A", "D" to "B")

      val vertices = names.map { RouteVertex(id = it, label = it, xMm = null, yMm = null) }

      val corners = names.map { name ->
        Waypoint(
          id = "corner_$name",
          type = WaypointType.CORNER_VIEW,
          required = true,
          label = "Угол $name",
          instruction = "Встаньте в угол $name, снимите противоположный угол ${opposite.getValue(name)}",
          target = WaypointTarget(kind = "overview", standAtVertexId = name, aimAtVertexId = opposite.getValue(name)),
          aim = CameraAim.LEVEL,
        )
      }

      // The modulo closes the loop, so the last wall is D–A.
      val ceilings = names.mapIndexed { i, name ->
        val nextName = names[(i + 1) % names.size]
        Waypoint(
          id = "ceiling_$name$nextName",
          type = WaypointType.WALL_CEILING,
          required = true,
          label = "Стык $name–$nextName",
          instruction = "Снимите стык потолка со стеной $name–$nextName: поднимите телефон, чтобы стык был в кадре",
          target = WaypointTarget(kind = "wall", wallVertexIds = listOf(name, nextName)),
          aim = CameraAim.WALL,
        )
      }

      // The version is fixed at 1 and does not follow PLANNER_VERSION.
      return RouteTemplate(
        templateVersion = 1,
        roomId = null,
        roomName = r,
        vertices = vertices,
        waypoints = corners + ceilings,
        plannedHfovDeg = null,
      )
    }
  }
}
