package com.bravalor.capture.domain

/** Un vertice del perimetro con etichetta, coordinate in millimetri e arco opzionale. */
data class PlanVertex(val id: String, val label: String, val xMm: Double, val yMm: Double, val arc: ArcSpec?)
