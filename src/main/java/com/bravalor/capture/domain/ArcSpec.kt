/*
 * Immutable value pairing a sagitta in millimetres with a side string; equality compares both
 * fields.
 */
package com.bravalor.capture.domain

data class ArcSpec(val sagittaMm: Double, val side: String)
