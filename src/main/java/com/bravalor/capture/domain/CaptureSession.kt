/*
 * Keeps a guided photo capture session on disk as one directory of JPEG frames plus a
 * manifest.json that is rebuilt from memory after every change. start creates the id and
 * directory, stores it as the active session in shared preferences and writes the first manifest.
 * resume rebuilds a session from a manifest through parseManifest and marks it active again.
 * addFrame numbers attempts per waypoint, re-renders the JPEG upright and downscaled, reads the
 * written file back, and appends the frame the caller builds. finish fills in confirmed targets,
 * writes the final manifest and clears the active markers, after which findUnfinished no longer
 * reports that session.
 */
package com.bravalor.capture.domain

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** Owns the session directory and manifest. Writes the manifest via a temp file and rename. */
class CaptureSession private constructor(
    private val context: Context,
    val sessionId: String,
    route: RouteTemplate,
    val deviceReport: DeviceCapabilityReport,
    val thresholds: CaptureThresholds,
    private val roomJson: JSONObject?,
    private val createdAtEpochMs: Long,
    /** Host binding stored with the session; null when absent. */
    val host: HostRef? = null,
) {
    /**
     * Only addExtraWaypoint replaces this; the manifest's "route" object and its "waypoints"
     * summary are both taken from it on each write.
     */
    var route: RouteTemplate = route
        private set

    /**
     * Edits made straight to this list reach disk only when a later method writes the manifest.
     */
    val frames: MutableList<CapturedFrame> = mutableListOf()

    /**
     * Resolved again on every call: an existing directory holding manifest.json in any root wins,
     * otherwise the directory under sessionsRoot is used.
     */
    fun dir(): File = sessionDir(context, sessionId)

    /**
     * Parsed once, on first access; a parse failure gives null instead of throwing, and so does a
     * session with no room JSON.
     */
    val roomPlan: RoomPlan? by lazy {
        roomJson?.let { runCatching { RoomPlan.parse(it, source = "manifest") }.getOrNull() }
    }

    /**
     * Scans all frames on each call and keeps their list order.
     */
    fun framesFor(waypointId: String): List<CapturedFrame> = frames.filter { it.waypointId == waypointId }

    /** Perceptual hash of the highest-attempt saved frame for a waypoint. */
    fun lastHashFor(waypointId: String): Long? = framesFor(waypointId).maxByOrNull { it.attempt }?.perceptualHash

    /**
     * Any saved frame counts, whatever its attempt number or quality.
     */
    fun isDone(wp: Waypoint): Boolean = framesFor(wp.id).isNotEmpty()

    /** First required waypoint from [afterIndex] (exclusive) to the end (wrapping) not yet done. */
    fun nextMissingRequiredIndex(afterIndex: Int = -1): Int? {
        val wps = route.waypoints
        // With 5 waypoints and afterIndex 2 the order is 3, 4, 0, 1, 2, so index 2 is checked
        // last; with the default -1 it is 0 to 4 and the second range is empty.
        val order = ((afterIndex + 1) until wps.size) + (0..minOf(afterIndex, wps.size - 1))
        return order.firstOrNull { wps[it].required && !isDone(wps[it]) }
    }

    /** Add an improvised extra step and persist the manifest. Returns the new waypoint. */
    fun addExtraWaypoint(reason: String, parent: Waypoint? = null): Waypoint {
        // The route is replaced before the manifest is written, so the saved manifest already
        // holds the extra step.
        val (newRoute, extra) = route.withExtra(reason, parent)
        route = newRoute
        writeManifest(finished = false)
        return extra
    }

    /** Render and save JPEG bytes for a waypoint, then record the resulting frame. */
    fun addFrame(frameFor: (SaveResult) -> CapturedFrame, waypointId: String, jpegBytes: ByteArray): CapturedFrame {
        // One more than the highest attempt still present: with attempts 1 and 3 kept, the next is
        // 4.
        val attempt = (framesFor(waypointId).maxOfOrNull { it.attempt } ?: 0) + 1
        // Colons become underscores, so waypoint "a:b" on attempt 2 is saved as "a_b_2.jpg".
        val filename = "${waypointId.replace(':', '_')}_$attempt.jpg"
        // Size and EXIF orientation come from the original bytes, before any rendering.
        val sourceSize = JpegInfo.readSize(jpegBytes)
        val sourceOrientation = JpegInfo.readExifOrientation(jpegBytes)
        val transform = JpegInfo.transformFor(sourceOrientation)
        val rendered = renderJpeg(jpegBytes, transform, JPEG_LONG_SIDE, JPEG_QUALITY)
        val file = File(dir(), filename)
        file.writeBytes(rendered.bytes)
        // The file is read back so the file* fields describe what is on disk, not what was meant
        // to be written.
        val actualBytes = file.readBytes()
        val actualSize = JpegInfo.readSize(actualBytes)
        val result = SaveResult(
            attempt = attempt,
            fileName = filename,
            savedSharpness = rendered.sharpness,
            sourceWidth = sourceSize?.width,
            sourceHeight = sourceSize?.height,
            sourceExifOrientation = sourceOrientation,
            appliedRotationCwDeg = if (rendered.decoded) transform.rotateCwDeg else 0,
            appliedMirrorHorizontal = rendered.decoded && transform.mirrorHorizontal,
            appliedScale = if (rendered.decoded && sourceSize != null && rendered.width != null && rendered.height != null) {
                // Long sides are compared, so a 90 degree turn does not matter: a 4000x3000 source
                // saved as 2560x1920 gives 2560 / 4000 = 0.64.
                max(rendered.width, rendered.height).toDouble() / max(sourceSize.width, sourceSize.height)
            } else {
                null
            },
            savedWidth = rendered.width,
            savedHeight = rendered.height,
            fileWidth = actualSize?.width,
            fileHeight = actualSize?.height,
            fileExifOrientation = JpegInfo.readExifOrientation(actualBytes),
        )
        // The JPEG is already on disk here, so an exception from frameFor leaves the file without
        // a frame entry or manifest update.
        val frame = frameFor(result)
        frames.add(frame)
        writeManifest(finished = false)
        return frame
    }

    /** Delete a frame's file; persist the manifest. */
    fun deleteFrame(frame: CapturedFrame) {
        // The result of delete is not checked; the frame leaves the list and the manifest in
        // either case.
        File(dir(), frame.fileName).delete()
        frames.remove(frame)
        writeManifest(finished = false)
    }

    /** Mark the session complete and write the final manifest. */
    fun finish() {
        val now = System.currentTimeMillis()
        // Frames are replaced by index so the list order is kept, and every frame filled in here
        // shares the same timestamp.
        for (i in frames.indices) {
            val frame = frames[i]
            val confirmedTarget = frame.intendedTarget?.target
            if (frame.operatorConfirmedTarget == null && confirmedTarget != null) {
                frames[i] = frame.copy(operatorConfirmedTarget = ConfirmedTarget(confirmedTarget, now))
            }
        }
        // The manifest is marked finished before the active markers are cleared.
        writeManifest(finished = true)
        clearActive(context)
    }

    // ----- Manifest -----

    private fun writeManifest(finished: Boolean) {
        // Nothing is merged with the file already on disk; the manifest is built only from the
        // fields and lists held in memory.
        val json = JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("sessionId", sessionId)
            put("routeType", "guided")
            put("templateVersion", route.templateVersion)
            put("finished", finished)
            put("createdAtEpochMs", createdAtEpochMs)
            // findUnfinished ranks candidate sessions by this value.
            put("updatedAtEpochMs", System.currentTimeMillis())
            put("device", deviceReport.toJson())
            // Version parts that are null are left out instead of being written as JSON null.
            val info = AppVersion.of(context)
            put(
                "app",
                JSONObject().apply {
                    put("packageName", context.packageName)
                    info.first?.let { put("versionName", it) }
                    info.second?.let { put("versionCode", it) }
                },
            )
            put("thresholds", thresholds.toJson())
            put("route", route.toJson())
            roomJson?.let { put("room", it) }
            host?.let { put("host", it.toJson()) }
            put(
                "waypoints",
                JSONArray().apply {
                    route.waypoints.forEach { wp ->
                        put(
                            JSONObject().apply {
                                put("id", wp.id)
                                put("type", wp.type.name)
                                put("required", wp.required)
                                put("instruction", wp.instruction)
                            },
                        )
                    }
                },
            )
            put(
                "frames",
                JSONArray().apply {
                    frames.forEach { put(it.toJson()) }
                },
            )
        }
        // Writing to a temporary file and renaming keeps readers from seeing a half-written
        // manifest.json; when renameTo returns false the manifest is written in place and the
        // temporary file removed.
        val tmp = File(dir(), "manifest.json.tmp")
        tmp.writeText(json.toString(2))
        if (!tmp.renameTo(File(dir(), "manifest.json"))) {
            File(dir(), "manifest.json").writeText(json.toString(2))
            tmp.delete()
        }
    }

    /**
     * source* fields describe the input bytes, saved* the rendered bitmap and file* the bytes read
     * back from disk; size fields are null where no size could be read.
     */
    data class SaveResult(
        val attempt: Int,
        val fileName: String,
        val savedSharpness: Double?,
        val sourceWidth: Int?,
        val sourceHeight: Int?,
        val sourceExifOrientation: Int?,
        val appliedRotationCwDeg: Int,
        val appliedMirrorHorizontal: Boolean,
        val appliedScale: Double?,
        val savedWidth: Int?,
        val savedHeight: Int?,
        val fileWidth: Int?,
        val fileHeight: Int?,
        val fileExifOrientation: Int?,
    )

    /**
     * decoded false means bytes is the input unchanged and no transform was applied.
     */
    private class Rendered(
        val bytes: ByteArray,
        val width: Int?,
        val height: Int?,
        val sharpness: Double?,
        val decoded: Boolean,
    )

    private fun renderJpeg(bytes: ByteArray, transform: JpegInfo.OrientationTransform, longSide: Int, quality: Int): Rendered {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        /**
         * If the bounds decode fails the outputs stay -1, so largest is negative and sample stays
         * 1.
         */
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        /**
         * Integer division: a 6000-pixel long side with longSide 2560 gives 2, so the decoder
         * delivers about 3000 pixels and the matrix scales the rest of the way.
         */
        val sample = if (largest > longSide) largest / longSide else 1
        val decode = BitmapFactory.Options().apply { inSampleSize = max(1, sample) }
        /**
         * On decode failure the original bytes are kept, the size comes from JpegInfo and
         * sharpness is null.
         */
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
            ?: return Rendered(bytes, JpegInfo.readSize(bytes)?.width, JpegInfo.readSize(bytes)?.height, null, false)

        /**
         * Capped at 1, so images already within longSide are never enlarged.
         */
        val scale = min(1f, longSide.toFloat() / maxOf(decoded.width, decoded.height))
        /**
         * Mirroring is applied first, then scaling, then the clockwise rotation; createBitmap fits
         * the transformed result into new bounds, so no translation is needed.
         */
        val matrix = Matrix().apply {
            if (transform.mirrorHorizontal) postScale(-1f, 1f)
            if (scale < 1f) postScale(scale, scale)
            if (transform.rotateCwDeg != 0) postRotate(transform.rotateCwDeg.toFloat())
        }
        /**
         * With no mirror, scale or rotation the decoded bitmap is reused and still re-encoded at
         * the given quality.
         */
        val oriented = if (matrix.isIdentity) {
            decoded
        } else {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        /**
         * A failure while measuring gives null sharpness and does not stop the save.
         */
        val sharpness = runCatching { sharpnessOf(oriented) }.getOrNull()
        val out = ByteArrayOutputStream()
        oriented.compress(Bitmap.CompressFormat.JPEG, quality, out)
        val width = oriented.width
        val height = oriented.height
        /**
         * The decoded bitmap is recycled only when createBitmap produced a separate one.
         */
        if (oriented !== decoded) decoded.recycle()
        return Rendered(out.toByteArray(), width, height, sharpness, true)
    }

    /** Laplacian-variance sharpness of a luma copy scaled down to at most [SAVED_QUALITY_LONG_SIDE] on the long side. */
    private fun sharpnessOf(bmp: Bitmap): Double {
        // A 2560x1920 bitmap gives 640 / 2560 = 0.25 and is scaled to 640x480; smaller bitmaps are
        // measured as they are.
        val s = min(1f, SAVED_QUALITY_LONG_SIDE.toFloat() / maxOf(bmp.width, bmp.height))
        val small = if (s < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true) else bmp
        val w = small.width
        val h = small.height
        val argb = IntArray(w * h)
        small.getPixels(argb, 0, w, 0, 0, w, h)
        // Weights are per mille, so white (255,255,255) gives 255; toByte keeps the low 8 bits, so
        // values above 127 are stored negative, for example 200 as -56.
        val luma = ByteArray(w * h) { i ->
            val c = argb[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            ((r * 299 + g * 587 + b * 114) / 1000).toByte()
        }
        // Only the scaled copy is recycled; the caller's bitmap is left alone.
        if (small !== bmp) small.recycle()
        return FrameQuality.laplacianVariance(luma, w, h)
    }

    companion object {
        /**
         * parseManifest requires a "route" object for any schema version above 2.
         */
        const val SCHEMA_VERSION = 3

        private const val ACTIVE_SESSION_PREFS = "capture_active_session"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_HOST = "host"
        private const val SAVED_QUALITY_LONG_SIDE = 640
        private const val JPEG_LONG_SIDE = 2560
        private const val JPEG_QUALITY = 90

        /** App-specific storage: the external files dir when available, otherwise the internal files dir. */
        fun sessionsRoot(context: Context): File {
            // New sessions are always created under this root, which is made if missing.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            return File(base, "capture_sessions").apply { mkdirs() }
        }

        /**
         * Both candidate roots, external first, with duplicates dropped by absolute path; unlike
         * sessionsRoot, these directories are not created.
         */
        fun sessionRoots(context: Context): Array<File> = listOf(
            context.getExternalFilesDir(null)?.let { File(it, "capture_sessions") },
            File(context.filesDir, "capture_sessions"),
        )
            .filterNotNull()
            .distinctBy { it.absolutePath }
            .toTypedArray()

        fun sessionDir(context: Context, sessionId: String): File {
            // Blank ids, ids with path separators, and "." or ".." fail with
            // IllegalArgumentException, so the result is a direct child of a root.
            require(sessionId.isNotBlank() && File(sessionId).name == sessionId && sessionId != "." && sessionId != "..")
            // Roots are checked in order for one already holding manifest.json; if none does, the
            // directory under sessionsRoot is used.
            return sessionRoots(context)
                .map { File(it, sessionId) }
                .firstOrNull { File(it, "manifest.json").isFile }
                ?: File(sessionsRoot(context), sessionId)
        }

        /** Start a session from a route template and a device report. */
        fun start(
            context: Context,
            route: RouteTemplate,
            deviceReport: DeviceCapabilityReport,
            room: RoomPlan?,
            thresholds: CaptureThresholds = CaptureThresholds.DEFAULT,
            host: HostRef? = null,
        ): CaptureSession {
            // A local-time stamp to the second plus the first 8 characters of a random UUID, so
            // ids sort by start time.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val id = "$stamp-${UUID.randomUUID().toString().take(8)}"
            val session = CaptureSession(context, id, route, deviceReport, thresholds, room?.raw, System.currentTimeMillis(), host)
            // No manifest exists yet, so dir() resolves under sessionsRoot.
            session.dir().mkdirs()
            // commit is synchronous, so the active id is stored before the first manifest; if that
            // write fails, resume later returns null for this id.
            context.getSharedPreferences(ACTIVE_SESSION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SESSION_ID, id)
                .putString(KEY_HOST, host?.toJson()?.toString())
                .commit()
            session.writeManifest(finished = false)
            return session
        }

        /**
         * Only reads the stored id; whether its manifest exists is not checked.
         */
        fun activeSessionId(context: Context): String? =
            context.getSharedPreferences(ACTIVE_SESSION_PREFS, Context.MODE_PRIVATE).getString(KEY_SESSION_ID, null)

        /** Restore a session from its manifest and mark it active. */
        fun resume(context: Context, sessionId: String): CaptureSession? {
            val dir = sessionDir(context, sessionId)
            val manifest = File(dir, "manifest.json")
            // Only a missing manifest yields null; validation failures in parseManifest propagate
            // as exceptions.
            if (!manifest.exists()) return null
            val json = CaptureManifest.read(manifest)
            val parsed = parseManifest(json)
            val session = CaptureSession(
                context = context,
                sessionId = sessionId,
                route = parsed.route,
                deviceReport = DeviceCapabilityReport.collect(context),
                thresholds = parsed.thresholds,
                roomJson = json.optJSONObject("room"),
                createdAtEpochMs = json.optLong("createdAtEpochMs", System.currentTimeMillis()),
                host = HostRef.fromJson(json.optJSONObject("host")),
            )
            // Parsed frames include any reconstructed targets, so the next manifest write stores
            // them.
            session.frames.addAll(parsed.frames)
            context.getSharedPreferences(ACTIVE_SESSION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SESSION_ID, sessionId)
                .putString(KEY_HOST, session.host?.toJson()?.toString())
                .commit()
            return session
        }

        data class ParsedManifest(
            val schemaVersion: Int,
            val route: RouteTemplate,
            val thresholds: CaptureThresholds,
            val frames: List<CapturedFrame>,
        )

        /** Parse and validate a capture manifest; frames without an intended target get one from their waypoint. */
        fun parseManifest(json: JSONObject): ParsedManifest {
            /**
             * The frames array is always required; a "route" value, if present, must be an object;
             * and versions above 2 (missing counts as 1) must have one, so version 2 without a
             * route gets the legacy rectangle while version 3 fails.
             */
            require(json.optJSONArray("frames") != null) { "frames must be an array" }
            require(!json.has("route") || json.optJSONObject("route") != null) { "route must be an object" }
            require(json.optInt("schemaVersion", 1) <= 2 || json.optJSONObject("route") != null) { "route is missing" }
            val route = json.optJSONObject("route")?.let { RouteTemplate.fromJson(it) } ?: RouteTemplate.legacyTestRectangle()
            require(route.waypoints.isNotEmpty()) { "route is empty" }
            val framesJson = json.optJSONArray("frames") ?: JSONArray()
            val schemaVersion = json.optInt("schemaVersion", 1)
            val thresholds = CaptureThresholds.fromJson(json.optJSONObject("thresholds"))
            /**
             * getJSONObject throws when an element is not an object, failing the whole parse.
             */
            val frames = (0 until framesJson.length()).map { index ->
                val frame = CapturedFrame.fromJson(framesJson.getJSONObject(index))
                val target = frame.intendedTarget
                if (target != null) {
                    frame
                } else {
                    val waypoint = route.waypoints.firstOrNull { it.id == frame.waypointId }
                    if (waypoint != null) {
                        // Frames without a stored target inherit one from their waypoint and are
                        // marked reconstructed. Frames whose waypoint is no longer in the route
                        // are kept unchanged.
                        frame.copy(intendedTarget = IntendedTarget.of(waypoint, reconstructed = true))
                    } else {
                        frame
                    }
                }
            }
            return ParsedManifest(schemaVersion, route, thresholds, frames)
        }

        /**
         * Most recent unfinished session launched with the same Host binding. Manifests that cannot be
         * read as JSON are skipped.
         */
        fun findUnfinished(context: Context, host: HostRef): String? {
            context.getSharedPreferences(ACTIVE_SESSION_PREFS, Context.MODE_PRIVATE).apply {
                // Stored host JSON that cannot be parsed becomes null, which then does not equal
                // the requested host.
                val activeHost = getString(KEY_HOST, null)?.let { runCatching { HostRef.fromJson(JSONObject(it)) }.getOrNull() }
                // Reads the active session's manifest; the parsed result is not used, and a missing or
                // unreadable one is skipped.
                if (activeHost == host) getString(KEY_SESSION_ID, null)?.let { id ->
                    runCatching { CaptureManifest.read(File(sessionDir(context, id), "manifest.json")) }
                }
            }
            // Every direct subdirectory of each root is a candidate; the canonical-parent check
            // drops entries that resolve outside that root, and the directory name is returned as
            // the session id.
            return sessionRoots(context).asSequence()
                .flatMap { root ->
                    root.listFiles().orEmpty().asSequence().mapNotNull { dir ->
                        if (!dir.isDirectory || dir.canonicalFile.parentFile != root.canonicalFile) return@mapNotNull null
                        val j = runCatching { JSONObject(File(dir, "manifest.json").readText()) }.getOrNull() ?: return@mapNotNull null
                        val manifestHost = HostRef.fromJson(j.optJSONObject("host"))
                        // A missing updatedAtEpochMs counts as 0, so such sessions lose to any
                        // dated one.
                        if (!j.optBoolean("finished", false) && manifestHost == host) dir.name to j.optLong("updatedAtEpochMs", 0L) else null
                    }
                }
                .maxByOrNull { it.second }
                ?.first
        }

        /**
         * Both keys are removed together and committed synchronously.
         */
        fun clearActive(context: Context) {
            context.getSharedPreferences(ACTIVE_SESSION_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_SESSION_ID)
                .remove(KEY_HOST)
                .commit()
        }
    }
}
