/*
 * Draws a PlanSketch as a scaled floor plan on a dimmed rounded background, and redraws whenever a
 * new sketch is assigned. Every plan point goes through one transform built from the contour's
 * bounding box, so all layers share the same scale and centering. Layers are painted in a fixed
 * order: highlighted area fill, dashed zone outlines, the closed contour, finished walls,
 * highlighted lines and dots, an optional view wedge, then labels. Line widths and sizes use one
 * of two presets, chosen by whether the view's smaller side exceeds 200 dp.
 */
package com.bravalor.capture.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.bravalor.capture.domain.PlanGeometry
import com.bravalor.capture.domain.PlanSketch
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Вычерчивает PlanSketch: контур, зоны, готовые стены и «горящие» участки. */
class PlanView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /**
     * Assigning a sketch calls invalidate so onDraw repaints with it; null leaves the view blank.
     */
    var sketch: PlanSketch? = null
        set(v) { field = v; invalidate() }

    private val dp = resources.displayMetrics.density
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(170, 0, 0, 0) }
    private val wall = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND }
    private val zone = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x90, 0xCA, 0xF9); style = Paint.Style.STROKE }
    private val done = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x66, 0xBB, 0x6A); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val hot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xFF, 0xA7, 0x26); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val hotFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 0xFF, 0xA7, 0x26); style = Paint.Style.FILL }
    private val hotDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xFF, 0xA7, 0x26); style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

    override fun onDraw(canvas: Canvas) {
        val s = sketch ?: return
        // With fewer than two contour points nothing is painted, not even the background.
        if (s.contour.size < 2) return
        val w = width.toFloat(); val h = height.toFloat()
        canvas.drawRoundRect(RectF(0f, 0f, w, h), 8 * dp, 8 * dp, bg)
        val big = min(w, h) > 200 * dp // большое окно
        val pad = (if (big) 26 else 14) * dp
        val minX = s.contour.minOf { it.x }; val maxX = s.contour.maxOf { it.x }
        val minY = s.contour.minOf { it.y }; val maxY = s.contour.maxOf { it.y }
        // Scale fits the contour inside the padded area and keeps its aspect ratio; the 0.01 floor
        // avoids dividing by zero for a flat contour. Example: a 400x300 px view with pad 40 and a
        // contour 10 by 5 units gives min(320/10, 220/5) = 32 px per unit.
        val scale = min((w - 2 * pad) / (maxX - minX).toFloat().coerceAtLeast(0.01f),
                        (h - 2 * pad) / (maxY - minY).toFloat().coerceAtLeast(0.01f))
        // Centers the scaled contour in the view: in the example, ox = (400 - 320) / 2 = 40 and oy
        // = (300 - 160) / 2 = 70.
        val ox = (w - (maxX - minX).toFloat() * scale) / 2f
        val oy = (h - (maxY - minY).toFloat() * scale) / 2f
        // Closed paths are used for the contour, zones and area fill, and open ones for wall and
        // line segments.
        fun pathOf(pts: List<PlanGeometry.P>, close: Boolean) = Path().apply {
            pts.forEachIndexed { i, p -> val px = ox + (p.x - minX).toFloat() * scale
                val py = oy + (p.y - minY).toFloat() * scale
                if (i == 0) moveTo(px, py) else lineTo(px, py) }
            if (close) close()
        }
        s.highlightArea?.let { canvas.drawPath(pathOf(it, true), hotFill) }
        zone.strokeWidth = 1 * dp; zone.pathEffect = DashPathEffect(floatArrayOf(4 * dp, 3 * dp), 0f)
        s.zoneOutlines.forEach { canvas.drawPath(pathOf(it, true), zone) }
        wall.strokeWidth = (if (big) 2f else 1.5f) * dp
        canvas.drawPath(pathOf(s.contour, true), wall)
        done.strokeWidth = (if (big) 4 else 3) * dp
        s.doneWalls.forEach { canvas.drawPath(pathOf(it, false), done) }
        hot.strokeWidth = (if (big) 6 else 4) * dp
        s.highlightLines.forEach { canvas.drawPath(pathOf(it, false), hot) }
        s.highlightDots.forEach { p ->
            val px = ox + (p.x - minX).toFloat() * scale
            val py = oy + (p.y - minY).toFloat() * scale
            canvas.drawCircle(px, py, (if (big) 4.0f else 2.5f) * dp, hotDot)
        }
        // The wedge is drawn only when both a stand point and an aim angle are set.
        val stand = s.stand; val aim = s.aimDeg
        if (stand != null && aim != null) {
            val len = (if (big) 70f else 30f) * dp
            // A missing half field of view falls back to 27 degrees on each side of the aim.
            val half = s.halfFovDeg ?: 27.0
            val cx = ox + (stand.x - minX).toFloat() * scale
            val cy = oy + (stand.y - minY).toFloat() * scale
            val pv = Path().apply { moveTo(cx, cy)
                // The angles are in degrees, with 0 pointing along +x. Screen y grows downward, so
                // positive angles turn clockwise.
                for (a in listOf(aim - half, aim, aim + half)) {
                    val r = Math.toRadians(a); lineTo(cx + len * cos(r).toFloat(), cy + len * sin(r).toFloat()) }
                close() }
            canvas.drawPath(pv, hotFill)
            canvas.drawCircle(cx, cy, (if (big) 6f else 4f) * dp, hotDot)
        }
        text.textSize = (if (big) 14f else 9f) * dp
        // Подписи отодвигаются от среднего центра вершин контура
        val cX = s.contour.map { ox + (it.x - minX).toFloat() * scale }.average().toFloat()
        val cY = s.contour.map { oy + (it.y - minY).toFloat() * scale }.average().toFloat()
        val off = (if (big) 13f else 8f) * dp
        for ((name, p) in s.labels) {
            val px = ox + (p.x - minX).toFloat() * scale
            val py = oy + (p.y - minY).toFloat() * scale
            var vx = px - cX; var vy = py - cY
            // The 1 px floor keeps a label that sits on the centroid from dividing by zero; such a
            // label gets no outward push.
            val vl = Math.hypot(vx.toDouble(), vy.toDouble()).toFloat().coerceAtLeast(1f)
            vx /= vl; vy /= vl
            // Adding a third of the text size moves the baseline down, so the text sits roughly
            // centered on the offset point.
            canvas.drawText(name, px + vx * off, py + vy * off + text.textSize / 3f, text)
        }
    }
}
