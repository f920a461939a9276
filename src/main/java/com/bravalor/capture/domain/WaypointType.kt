package com.bravalor.capture.domain

/**
 * Geometry role a waypoint fulfils in the multi-height coverage plan.
 */
enum class WaypointType {
    /** Interior stand point positioned to cover the given room vertices. */
    OVERVIEW,
    /** Focused on a single wall face. */
    WALL,
    /** Oriented toward high ceilings or near-ceiling features. */
    CEILING_LEVEL,
    /** Positioned at or facing a specific opening. */
    OPENING,
    /** Stands beside an obstacle to scan the surfaces behind or underneath it. */
    OBSTACLE,
    /** Fallback or gap-filling waypoint not matching another role. */
    EXTRA,
    /** Stands at a room corner to cover the walls meeting there. */
    CORNER_VIEW,
    /** Scans a wall face upward toward the ceiling. */
    WALL_CEILING,
}
