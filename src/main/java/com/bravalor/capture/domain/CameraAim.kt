package com.bravalor.capture.domain

/** How the phone is held for a waypoint. ANY imposes no aim constraint. */
enum class CameraAim {
    /**
     * Declaration order fixes the ordinals, so reordering changes any use of ordinal.
     */
    LEVEL, WALL, CEILING, ANY;
}
