/*
 * Holds a pixel rectangle and round-trips it through a four-element JSON array in left, top,
 * right, bottom order.
 */
package com.bravalor.capture.domain

import org.json.JSONArray

/** Rectangle in pixels (left, top, right, bottom). */
data class PxRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width get() = right - left
    val height get() = bottom - top

    fun toJson() = JSONArray().apply {
        put(left); put(top); put(right); put(bottom)
    }

    companion object {
        fun fromJson(a: JSONArray?): PxRect? {
            // A null array or one without exactly four entries yields null.
            if (a == null || a.length() != 4) return null
            return PxRect(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3))
        }
    }
}
