/*
 * Builds a one-time snapshot of the device's cameras and ARCore status, and turns it into JSON.
 * `collect` first walks every camera ID from `CameraManager` and reads its facing, focal lengths,
 * physical sensor size and depth-output capability. It derives a field of view from the first
 * focal length and the sensor size. It then asks ARCore whether the device is supported and
 * combines that answer with the cameras' depth flags to choose a feature level. `toJson` writes
 * the scalar fields flat and nests one object per camera.
 */
package com.bravalor.capture.domain

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.google.ar.core.ArCoreApk
import org.json.JSONArray
import org.json.JSONObject

/**
 * Static snapshot of the host device's relevant capabilities.
 *
 * Answers questions that the algorithm needs up front:
 *  - Which camera session modes are usable (standard ARCore, ARCore + Depth)?
 *  - What's the focal length / sensor size for each camera (used for pinhole
 *    scale math)?
 */
data class DeviceCapabilityReport(
    val manufacturer: String,
    val model: String,
    val androidRelease: String,
    val androidSdkInt: Int,
    val arCoreState: String,            // "supported" | "unsupported" | "checking" | "unknown"
    val arCoreDepthSupported: Boolean?, // null if not determinable
    val cameras: List<CameraInfo>,
    val featureLevel: String,           // summary string: "arcore_depth" | "arcore" | "basic"
) {

    fun toJson(): JSONObject = JSONObject().apply {
        put("manufacturer", manufacturer)
        put("model", model)
        put("androidRelease", androidRelease)
        put("androidSdkInt", androidSdkInt)
        put("arCoreState", arCoreState)
        // `org.json` removes the key when the value put is null, so an undetermined depth state
        // leaves `arCoreDepthSupported` out of the JSON.
        put("arCoreDepthSupported", arCoreDepthSupported)
        put("featureLevel", featureLevel)
        put("cameras", JSONArray().apply {
            cameras.forEach { cam ->
                put(JSONObject().apply {
                    put("id", cam.id)
                    put("lensFacing", cam.lensFacing)
                    put("focalLengthsMm", JSONArray(cam.focalLengthsMm))
                    // The sensor and FOV keys are written only when those values exist, so
                    // consumers must treat them as optional per camera.
                    cam.sensorSizeMm?.let {
                        put("sensorWidthMm", it.first)
                        put("sensorHeightMm", it.second)
                    }
                    cam.fieldOfViewDeg?.let {
                        put("fovHorizontalDeg", it.first)
                        put("fovVerticalDeg", it.second)
                    }
                    put("supportsDepth", cam.supportsDepth)
                })
            }
        })
    }

    companion object {
        /** Enumerate the device right now. */
        fun collect(context: Context): DeviceCapabilityReport {
            val camMgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cams = mutableListOf<CameraInfo>()
            // Any exception stops the enumeration but is swallowed, and cameras added before the
            // failure stay in `cams`, so the list can be partial or empty.
            runCatching {
                camMgr.cameraIdList.forEach { id ->
                    val chars = camMgr.getCameraCharacteristics(id)
                    val facing = when (chars.get(CameraCharacteristics.LENS_FACING)) {
                        CameraCharacteristics.LENS_FACING_BACK -> "back"
                        CameraCharacteristics.LENS_FACING_FRONT -> "front"
                        CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                        else -> "unknown"
                    }
                    val focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                        ?.toList() ?: emptyList()
                    val sensor = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    // Example: a sensor 6.4 mm wide with a 4.0 mm first focal length gives
                    // atan(6.4 / 8.0) = 38.66°, doubled to about 77.3° horizontal; other focal
                    // lengths of a zoom lens are ignored.
                    val fov = if (focal.isNotEmpty() && sensor != null) {
                        // Standard pinhole model: FOV = 2 × atan(sensor_dim / (2 × focal))
                        val f = focal.first()
                        val hFov = Math.toDegrees(
                            Math.atan((sensor.width / (f * 2f)).toDouble())
                        ).toFloat() * 2f
                        val vFov = Math.toDegrees(
                            Math.atan((sensor.height / (f * 2f)).toDouble())
                        ).toFloat() * 2f
                        hFov to vFov
                    } else null

                    val caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                    // `== true` maps a missing capability array to false rather than null.
                    val supportsDepth = caps?.contains(
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT
                    ) == true

                    // The arguments are positional, so their order must match `CameraInfo`'s
                    // constructor; the sensor pair is width first.
                    cams += CameraInfo(
                        id,
                        facing,
                        focal,
                        sensor?.let { it.width to it.height },
                        fov,
                        supportsDepth,
                    )
                }
            }

            // If the availability check throws, the result is null, which maps to "unknown" below.
            val arCoreAvailability = runCatching {
                ArCoreApk.getInstance().checkAvailability(context)
            }.getOrNull()

            // The null check comes first so the later branches can read `isSupported` safely. A
            // transient `UNKNOWN_CHECKING` state is kept distinct from "unsupported".
            val arCoreState = when {
                arCoreAvailability == null -> "unknown"
                arCoreAvailability.isSupported -> "supported"
                arCoreAvailability == ArCoreApk.Availability.UNKNOWN_CHECKING -> "checking"
                else -> "unsupported"
            }
            // Depth support is inferred from the cameras' DEPTH_OUTPUT capability;
            // null when the ARCore state is not determined.
            val depthSupported: Boolean? = when (arCoreState) {
                "supported" -> cams.any { it.supportsDepth }
                "unsupported" -> false
                else -> null
            }
            // "arcore_depth" needs ARCore supported and at least one depth-capable camera.
            // "checking" and "unknown" both fall to "basic", the same as "unsupported".
            val featureLevel = when {
                arCoreState == "supported" && depthSupported == true -> "arcore_depth"
                arCoreState == "supported" -> "arcore"
                else -> "basic"
            }

            return DeviceCapabilityReport(
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                androidRelease = Build.VERSION.RELEASE,
                androidSdkInt = Build.VERSION.SDK_INT,
                arCoreState = arCoreState,
                arCoreDepthSupported = depthSupported,
                cameras = cams,
                featureLevel = featureLevel,
            )
        }
    }
}
