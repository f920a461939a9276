/*
 * Locates an opening on the edge from one vertex to another by millimetre offset from its start;
 * grouping is optional.
 */
package com.bravalor.capture.domain

data class Opening(
    val id: String,
    val fromVertexId: String,
    val toVertexId: String,
    val offsetFromStartMm: Double,
    val widthMm: Double,
    val heightMm: Double,
    val sillMm: Double,
    val type: String,
    val groupId: String? = null,
)
