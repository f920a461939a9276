package com.bravalor.capture.domain

/**
 * 一个路由顶点：题板空间毫米坐标（xMm/yMm 都已知），或题板外锚点（坐标未知，仅示意）。
 */
data class RouteVertex(val id: String, val label: String, val xMm: Double?, val yMm: Double?)
