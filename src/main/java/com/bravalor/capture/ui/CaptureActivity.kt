/*
 * Runs a guided photo session over a route of waypoints on the back camera. onCreate opens or
 * starts a CaptureSession and binds CameraX preview, analysis and still capture. A main-thread
 * tick every 250 ms scores the newest luma frame and the device orientation. When no block reason
 * remains and the arm delay has passed, the tick fires the same captureNow path the shutter button
 * uses, which hands the shot to FrameCaptureCallback on the camera executor. A Camera2 session
 * callback writes still and preview metadata into shared fields that buildTransform reads back,
 * and every waypoint move goes through onWaypointChanged, which resets stats, the reaim gate and
 * the arm deadline.
 */
package com.bravalor.capture.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.bravalor.capture.R
import com.bravalor.capture.databinding.ActivityCaptureBinding
import com.bravalor.capture.domain.AppVersion
import com.bravalor.capture.domain.CameraAim
import com.bravalor.capture.domain.CameraInfo
import com.bravalor.capture.domain.CaptureManifestException
import com.bravalor.capture.domain.CaptureSession
import com.bravalor.capture.domain.DeviceCapabilityReport
import com.bravalor.capture.domain.FrameQuality
import com.bravalor.capture.domain.FrameTransform
import com.bravalor.capture.domain.HostRef
import com.bravalor.capture.domain.OrientationMath
import com.bravalor.capture.domain.PlanSketch
import com.bravalor.capture.domain.PxRect
import com.bravalor.capture.domain.ReaimGate
import com.bravalor.capture.domain.RoomPlan
import com.bravalor.capture.domain.RoutePlanner
import com.bravalor.capture.domain.StillnessDetector
import com.bravalor.capture.domain.Waypoint
import com.bravalor.capture.domain.WaypointType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Экран съёмки: ведёт оператора по точкам маршрута и сам делает снимок,
 * когда кадр пригоден (экспозиция, наклон, неподвижность, резкость и, после
 * снимка, переориентация).
 *
 * CameraX: Preview + ImageAnalysis (буфер яркости для оценки кадра) +
 * ImageCapture (фото).
 */
class CaptureActivity : AppCompatActivity() {

    /**
     * Intent extra keys for launching or resuming this screen, plus the auto-shutter period.
     */
    companion object {
        /**
         * Text of one or more rooms; openSession reads it only when no session is resumed or
         * EXTRA_NEW_SESSION is set.
         */
        const val EXTRA_ROOM_JSON = "room_json"
        /** Источник прочитанного JSON. */
        const val EXTRA_ROOM_SOURCE = "room_source"
        /** Индекс помещения в разобранном JSON. */
        const val EXTRA_ROOM_INDEX = "room_index"
        /** Возобновить сессию по id. */
        const val EXTRA_SESSION_ID = "session_id"
        /** Начать на указанной точке. */
        const val EXTRA_TARGET_WAYPOINT_ID = "target_waypoint_id"
        /** Принудительно новая сессия, игнорируя идущую. */
        const val EXTRA_NEW_SESSION = "new_session"
        /** Привязка к хосту: id оценки и помещения. */
        const val EXTRA_HOST_ESTIMATE_ID = "host_estimate_id"
        /**
         * Read only together with EXTRA_HOST_ESTIMATE_ID; a HostRef is built only when both
         * strings are present.
         */
        const val EXTRA_HOST_ROOM_ID = "host_room_id"
        /**
         * Period of autoShutterRunnable, and also the delay before its first run after onResume.
         */
        private const val TICK_MS = 250L

        /**
         * Горизонтальный угол обзора для портретной съёмки: меньший из углов
         * первой задней камеры отчёта; без данных — 55°.
         */
        fun portraitHfov(report: DeviceCapabilityReport): Double {
            val fallback = 55.0
            val backCamera = report.cameras.firstOrNull { it.lensFacing == "back" }
            // For a pair (66, 52) the result is 52.0; a missing back camera or a null pair both
            // give the fallback.
            return backCamera?.fieldOfViewDeg?.let { minOf(it.first, it.second).toDouble() } ?: fallback
        }
    }

    /**
     * Set before openSession runs, so the error paths that return early can still use the views.
     */
    internal lateinit var binding: ActivityCaptureBinding
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    /**
     * Stays uninitialized when openSession throws or returns null; onResume and onPause check
     * isInitialized for that reason.
     */
    internal lateinit var session: CaptureSession
    /**
     * Built from the session thresholds, so it can only be created after session is set.
     */
    internal lateinit var stillness: StillnessDetector
    /**
     * One thread shared by the image analyzer and the takePicture callback; onDestroy shuts it
     * down only if onCreate got far enough to create it.
     */
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Index into session.route.waypoints. A value outside the list makes currentWaypoint null,
     * which stops both auto and manual capture.
     */
    private var waypointIndex = 0
    /**
     * Blocks overlapping shots: captureNow sets it before takePicture and each tick returns early
     * while it is true. It is volatile so writes from other threads reach the main-thread tick.
     */
    @Volatile internal var isCapturing = false
    /**
     * Perceptual hash of the previous shot; the reaim check measures Hamming distance against it,
     * and while it is null ReaimGate receives a null distance.
     */
    internal var lastCapturedHash: Long? = null
    /**
     * requireReaim comes from onWaypointChanged(afterCapture); once ReaimGate passes, reaimPassed
     * stays true until the next waypoint change.
     */
    private var reaimPassed = false
    private var requireReaim = false
    /**
     * Elapsed-realtime deadline before which auto capture is held off, even when the frame
     * qualifies.
     */
    private var autoArmedAtMs: Long = 0L

    /** Статистика текущей точки. */
    internal var stats = WaypointStats()

    /**
     * Created and loaded on first access. If no shot was ever taken, onDestroy creates it only to
     * release it, and runCatching absorbs any failure there.
     */
    internal val shutterSound by lazy {
        MediaActionSound().also { it.load(MediaActionSound.SHUTTER_CLICK) }
    }

    /**
     * Ticks run on the main thread, so tryAutoCapture can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Проверка авто-спуска каждые [TICK_MS] мс. */
    private val autoShutterRunnable = object : Runnable {
        override fun run() {
            tryAutoCapture()
            // Reschedules itself after each run; onPause removes it and onResume posts it again.
            handler.postDelayed(this, TICK_MS)
        }
    }

    /** Id задней камеры, к которой привязана съёмка. */
    private var mainCameraId: String? = null
    /** Последний результат повторяющегося (preview) запроса. */
    @Volatile private var lastRepeatingResult: TotalCaptureResult? = null
    /** Последний результат still-снимка. */
    @Volatile private var lastStillResult: TotalCaptureResult? = null

    /** Последний кадр превью в Y-плоскости (яркость) — оценивается в фоне. */
    @Volatile internal var latestLuma: LumaFrame? = null

    /**
     * Registered as a field initializer so it exists before the activity starts. A denial shows a
     * toast and closes the screen.
     */
    private val requestPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera() else {
            Toast.makeText(this, "Без доступа к камере съёмка невозможна", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // ---- lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Сессию не удалось прочитать — показываем ошибку с возможностью повтора.
        val openedSession = try {
            // Any exception from openSession, including CaptureManifestException for a resume id
            // that fails to load, shows the retry error. Retry recreates the activity, which runs
            // openSession again with the same intent.
            openSession()
        } catch (t: Exception) {
            CaptureReadError.show(this) { recreate() }
            return
        }
        // A null result means there is no session to resume and no usable room JSON.
        if (openedSession == null) {
            Toast.makeText(this, getString(R.string.capture_no_room), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        session = openedSession
        // Set in advance so a back-out still reports the session id to the caller with
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_SESSION_ID, openedSession.sessionId))
        cameraExecutor = Executors.newSingleThreadExecutor()
        stillness = StillnessDetector(this, session.thresholds)

        val startTarget = intent.getStringExtra(EXTRA_TARGET_WAYPOINT_ID)
        // Start point: the requested waypoint id if it is in the route, else the first missing
        // required waypoint, else index 0.
        waypointIndex = startTarget
            ?.let { id -> session.route.waypoints.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
            ?: session.nextMissingRequiredIndex()
                    ?: 0

        // Manual shots also go through captureNow. They skip the block checks and the arm delay,
        // but the isCapturing guard still applies.
        binding.shutterButton.setOnClickListener { captureNow(manual = true) }
        binding.reviewButton.setOnClickListener { openReview() }
        binding.skipButton.setOnClickListener { skipWaypoint() }
        binding.extraButton.setOnClickListener { askExtraReason() }
        binding.planView.setOnClickListener { showPlan() }
        if (session.roomPlan == null) binding.planView.visibility = View.GONE

        // onWaypointChanged below runs whichever branch is taken, so the HUD shows the first
        // instruction while the permission dialog is still open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            // Пояснение перед системным запросом разрешения.
            AlertDialog.Builder(this)
                .setTitle(R.string.camera_permission_title)
                .setMessage(R.string.camera_permission_reason)
                .setPositiveButton(R.string.camera_permission_continue) { _, _ ->
                    requestPermission.launch(Manifest.permission.CAMERA)
                }
                .setNegativeButton(R.string.camera_permission_later) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        }

        onWaypointChanged()
        Toast.makeText(this, getString(R.string.capture_intro_toast), Toast.LENGTH_LONG).show()
    }

    /** Возобновляет сессию по id (или активную), либо начинает новую по JSON
     *  помещения. */
    private fun openSession(): CaptureSession? {
        // Resume wins over the room JSON unless EXTRA_NEW_SESSION is true. The resume id comes
        // from the intent, or else from the active session.
        val roomJson = intent.getStringExtra(EXTRA_ROOM_JSON)
        val forceNew = intent.getBooleanExtra(EXTRA_NEW_SESSION, false)
        if (!forceNew) {
            val byId = intent.getStringExtra(EXTRA_SESSION_ID)
            val resumeId = byId ?: CaptureSession.activeSessionId(this)
            // A resume id that fails to load throws instead of falling through to a new session;
            // onCreate's catch turns the throw into the retry error.
            if (resumeId != null) return CaptureSession.resume(this, resumeId)
                ?: throw CaptureManifestException()
        }
        // No JSON and nothing to resume gives null, so onCreate shows the no-room toast.
        if (roomJson == null) return null
        // A parse error or an out-of-range EXTRA_ROOM_INDEX lands in getOrElse. It shows this
        // toast and returns null, after which onCreate also shows its own no-room toast and
        // finishes.
        val room = runCatching {
            RoomPlan.parseAll(roomJson, intent.getStringExtra(EXTRA_ROOM_SOURCE) ?: "intent")[
                intent.getIntExtra(EXTRA_ROOM_INDEX, 0)
            ]
        }.getOrElse { e ->
            Toast.makeText(this, "Помещение не прочитано: ${e.message}", Toast.LENGTH_LONG).show()
            return null
        }
        val report = DeviceCapabilityReport.collect(this)
        // The route is built for the horizontal field of view that portraitHfov takes from this
        // device's capability report.
        val route = RoutePlanner.build(room, portraitHfov(report))
        // Привязка к хосту — только если заданы оба id.
        val host = intent.getStringExtra(EXTRA_HOST_ESTIMATE_ID)?.let { estimateId ->
            intent.getStringExtra(EXTRA_HOST_ROOM_ID)?.let { roomId -> HostRef(estimateId, roomId) }
        }
        return CaptureSession.start(this, route, report, room, host = host)
    }

    override fun onResume() {
        super.onResume()
        // onCreate may have returned before session was set; in that case sensors and the tick are
        // never started.
        if (!this::session.isInitialized) return
        // Sensors run only while resumed. The first tick waits one TICK_MS after resume.
        stillness.start()
        handler.postDelayed(autoShutterRunnable, TICK_MS)
        updateHud()
    }

    override fun onPause() {
        super.onPause()
        if (!this::session.isInitialized) return
        stillness.stop()
        handler.removeCallbacks(autoShutterRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor exists only if onCreate got past session setup.
        if (this::cameraExecutor.isInitialized) cameraExecutor.shutdown()
        // Release failures are ignored so destruction continues.
        runCatching { shutterSound.release() }
    }

    // ---- камера ----

    /** ID первой задней камеры (LENS_FACING_BACK) или null. */
    private fun pickMainBackCameraId(): String? = runCatching {
        // Any failure of the camera service gives a null id, and startCamera then falls back to
        // DEFAULT_BACK_CAMERA.
        val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        cameraManager.cameraIdList.firstOrNull { id ->
            cameraManager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        }
    }.getOrNull()

    /** Привязывает превью, анализ и съёмку к основной задней камере. */
    private fun startCamera() {
        // This first id comes from the camera service; it is replaced once binding succeeds. The
        // listener body runs on the main executor after the provider is ready.
        mainCameraId = pickMainBackCameraId()
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val provider = providerFuture.get()

            val previewBuilder = Preview.Builder()
            // The same captureCallback is attached to preview and capture, so it sees both
            // repeating and still results and tells them apart by capture intent.
            Camera2Interop.Extender(previewBuilder).setSessionCaptureCallback(captureCallback)
            val preview = previewBuilder.build()
                .also { it.setSurfaceProvider(binding.previewView.surfaceProvider) }

            // Keep-only-latest drops frames while analyzeFrame is busy, so latestLuma tracks the
            // newest processed frame.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(cameraExecutor) { image -> analyzeFrame(image) }

            val captureBuilder = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            Camera2Interop.Extender(captureBuilder).setSessionCaptureCallback(captureCallback)
            val capture = captureBuilder.build()
            imageCapture = capture

            // Целимся в основную камеру по id; если фильтр ничего не нашёл —
            // оставляем все камеры. Без ID — камера по умолчанию.
            val selector = mainCameraId?.let { id ->
                CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .addCameraFilter { infos ->
                        infos.filter { Camera2CameraInfo.from(it).cameraId == id }
                            .ifEmpty { infos }
                    }
                    .build()
            } ?: CameraSelector.DEFAULT_BACK_CAMERA

            // Clears all use cases bound to the process-wide provider before binding the three
            // used here.
            provider.unbindAll()
            camera = provider.bindToLifecycle(this, selector, preview, analysis, capture).also { cam ->
                mainCameraId = Camera2CameraInfo.from(cam.cameraInfo).cameraId
                // Сбрасываем зум к родному углу.
                cam.cameraControl.setZoomRatio(1f)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Фоновый анализ кадра: сохраняем только Y-плоскость. */
    private fun analyzeFrame(image: ImageProxy) {
        // Plane 0 is the Y plane of the analysis image. packPlane gets the raw buffer with its row
        // and pixel strides, and the result is stored with the image size.
        val plane = image.planes.getOrNull(0)
        if (plane != null) {
            val bytes = FrameQuality.packPlane(
                plane.buffer,
                image.width,
                image.height,
                plane.rowStride,
                plane.pixelStride,
            )
            // Only the newest frame is kept. Ticks don't clear it, so if analysis stalls, the same
            // frame is scored on several ticks.
            latestLuma = LumaFrame(bytes, image.width, image.height)
        }
        // Closing hands the image back so the analyzer can deliver the next frame; this happens
        // whether or not a plane was present.
        image.close()
    }

    // ---- авто-спуск ----

    private fun currentWaypoint(): Waypoint? = session.route.waypoints.getOrNull(waypointIndex)

    /**
     * Each tick returns early while a shot is in flight, when there is no waypoint, or before the
     * first frame. Otherwise it scores the frame, records stats, takes the first block reason,
     * applies the reaim gate, updates the hint and metrics, and shoots if unblocked and armed.
     */
    private fun tryAutoCapture() {
        if (isCapturing) return
        val wp = currentWaypoint() ?: return
        val luma = latestLuma ?: return

        val quality = FrameQuality.evaluate(luma.bytes, luma.width, luma.height, session.thresholds)
        val orientation = stillness.orientation()

        // Counted on blocked ticks too, so WaypointStats covers every tick that reached
        // evaluation.
        stats.ticks++
        stats.sharpness += quality.sharpnessScore

        var reason = blockReason(wp, quality, orientation)

        // After a capture, the next auto shot waits until ReaimGate accepts the travel reported by
        // stillness and the hash distance from the last shot. Until then "reaim" replaces whatever
        // reason blockReason gave.
        if (requireReaim && !reaimPassed) {
            val travel = stillness.travel()
            val dist = lastCapturedHash?.let { FrameQuality.hammingDistance(it, quality.perceptualHash) }
            if (ReaimGate.passed(session.thresholds, travel.maxRotationDeg, travel.strongMotionMs, dist)) {
                reaimPassed = true
            } else {
                reason = "reaim"
            }
        }

        // Only the final reason is counted, so a frame that is both dark and awaiting reaim counts
        // as reaim.
        if (reason != null) stats.block(reason)

        val baseHint = reason?.let(::hintText) ?: getString(R.string.capture_hint_hold_still_ok)
        // Низкий свет — не причина блокировки, только подсказка.
        val lowLight = if (reason != "dark") {
            // Skipped when the frame is already blocked as dark. Otherwise it uses the ISO and
            // exposure time of the latest preview result, and is false before any result arrives.
            lastRepeatingResult?.let { res ->
                session.thresholds.isLowLight(
                    res.get(CaptureResult.SENSOR_SENSITIVITY),
                    res.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                )
            } ?: false
        } else {
            false
        }
        binding.hintText.text = if (lowLight) {
            "$baseHint\n${getString(R.string.capture_hint_low_light)}"
        } else {
            baseHint
        }
        // Without orientation, NaN is formatted for both angles.
        binding.metricsText.text = getString(
            R.string.capture_metrics,
            orientation?.elevationDeg ?: Float.NaN,
            orientation?.horizonRollDeg ?: Float.NaN,
            quality.sharpnessScore,
        )

        // Example: after onWaypointChanged at elapsed 10000 ms with armDelayMs 1500, ticks before
        // 11500 only update the HUD.
        val armed = SystemClock.elapsedRealtime() >= autoArmedAtMs
        if (reason == null && armed) captureNow(manual = false)
    }

    /**
     * Checks run in fixed priority: exposure, aim-specific elevation, roll, motion, then blur, and
     * the first failure is returned. Without orientation the angle checks are skipped.
     */
    private fun blockReason(
        wp: Waypoint,
        q: FrameQuality.QualityResult,
        o: OrientationMath.CameraOrientation?,
    ): String? {
        val t = session.thresholds
        if (q.underexposedFraction > t.badExposureFraction) return "dark"
        if (q.overexposedFraction > t.badExposureFraction) return "bright"
        if (o != null) {
            when (wp.aim) {
                // LEVEL example with a 10° limit: elevation 14° returns tiltDown, −14° returns
                // tiltUp, and 8° passes on to the roll check.
                CameraAim.LEVEL -> if (kotlin.math.abs(o.elevationDeg) > t.overviewMaxAbsElevationDeg) return if (o.elevationDeg > 0) "tiltDown" else "tiltUp"
                CameraAim.WALL -> if (o.elevationDeg < t.wallMinElevationDeg) return "tiltUp"
                CameraAim.CEILING -> if (o.elevationDeg < t.ceilingMinElevationDeg) return "tiltUpCeiling"
                CameraAim.ANY -> Unit
            }
            // Roll is never checked for CEILING aims, and only while elevation is below
            // rollCheckMaxElevationDeg.
            if (wp.aim != CameraAim.CEILING && o.elevationDeg < t.rollCheckMaxElevationDeg) {
                if (OrientationMath.rollDeviationDeg(o.horizonRollDeg) > t.maxHorizonRollDeg) return "roll"
            }
        }
        // Motion and blur come after orientation, so a tilted, moving phone is reported as tilted.
        if (!stillness.isStill()) return "moving"
        if (q.isBlurry) return "blurry"
        return null
    }

    /**
     * Maps each reason from blockReason or the reaim gate to its hint string; any other reason
     * gives an empty string.
     */
    private fun hintText(reason: String): String = when (reason) {
        "dark" -> getString(R.string.capture_hint_too_dark)
        "bright" -> getString(R.string.capture_hint_too_bright)
        "roll" -> getString(R.string.capture_hint_level_horizon)
        "tiltDown" -> getString(R.string.capture_hint_tilt_down)
        "tiltUp" -> getString(R.string.capture_hint_tilt_up)
        "tiltUpCeiling" -> getString(R.string.capture_hint_tilt_up_ceiling)
        "moving" -> getString(R.string.capture_hint_hold_still)
        "blurry" -> getString(R.string.capture_hint_blurry)
        "reaim" -> getString(R.string.capture_hint_reaim)
        else -> ""
    }

    // ---- спуск ----

    private fun captureNow(manual: Boolean) {
        // Returns without a shot when there is no waypoint, the camera is not bound yet, or a shot
        // is already in flight.
        val wp = currentWaypoint() ?: return
        val capture = imageCapture ?: return
        if (isCapturing) return
        // Set before takePicture, so a tick that arrives meanwhile returns early.
        isCapturing = true

        // Поворот снимка — по ближайшей четверти крена; если камера смотрит
        // высоко вверх (elevation ≥ 60°), крен не учитываем.
        val o = stillness.orientation()?.takeIf { it.elevationDeg < 60f }
        // Above 60° elevation, or without orientation, no rotation is applied.
        val rotation = o?.let { OrientationMath.quarterTurn(it.horizonRollDeg) } ?: 0
        // A quarterTurn of -90 maps to ROTATION_270; any value other than 90, 180 or -90 gives
        // ROTATION_0.
        capture.targetRotation = when (rotation) {
            90 -> Surface.ROTATION_90
            180 -> Surface.ROTATION_180
            -90 -> Surface.ROTATION_270
            else -> Surface.ROTATION_0
        }

        // The callback receives the waypoint read at call time, so a later waypoint change does
        // not retarget this shot.
        capture.takePicture(
            cameraExecutor,
            FrameCaptureCallback(this, manual, wp),
        )
    }

    /** Задняя камера из отчёта устройства. */
    internal fun backCamera(): CameraInfo? =
        cachedReport.cameras.firstOrNull { it.lensFacing == "back" }

    /** Отчёт устройства и характеристики камер собираются один раз за время
     *  жизни активити. */
    private val cachedReport: DeviceCapabilityReport by lazy {
        // Collected on first use, by the first backCamera call or anything else that reads the
        // report.
        DeviceCapabilityReport.collect(this)
    }
    /**
     * Keyed by camera id and filled on the first lookup of each id.
     */
    private val characteristicsCache = HashMap<String, CameraCharacteristics>()

    /**
     * A null id returns null without touching the camera service. getCameraCharacteristics may
     * throw, so buildTransform wraps this call in runCatching.
     */
    private fun characteristics(id: String?): CameraCharacteristics? {
        id ?: return null
        return characteristicsCache.getOrPut(id) {
            (getSystemService(CAMERA_SERVICE) as CameraManager)
                .getCameraCharacteristics(id)
        }
    }

    /** Метаданные still-снимков по SENSOR_TIMESTAMP; хранятся только
     *  последние 8. */
    private val stillResults = ConcurrentHashMap<Long, TotalCaptureResult>()

    /**
     * Runs on a camera thread for preview and capture requests alike. Only STILL_CAPTURE requests
     * are stored as stills; every other result overwrites lastRepeatingResult.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            s: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            val captureIntent = request.get(CaptureRequest.CONTROL_CAPTURE_INTENT)
            if (captureIntent == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                // Ключ — SENSOR_TIMESTAMP, по нему кадр сопоставляется с метаданными.
                val ts = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
                // A still without SENSOR_TIMESTAMP has already returned above, so it neither
                // enters the map nor changes lastStillResult.
                stillResults[ts] = result
                lastStillResult = result
                // Example: with 9 entries, the ascending keys minus their last 8 leave the single
                // oldest timestamp, and that one is removed.
                if (stillResults.size > 8) {
                    // Оставляем 8 самых свежих.
                    stillResults.keys.sorted().dropLast(8).forEach { stillResults.remove(it) }
                }
            } else {
                // Read on the main thread for the low-light hint, and as the last choice of
                // metadata in buildTransform.
                lastRepeatingResult = result
            }
        }
    }

    private fun px(r: Rect) = PxRect(r.left, r.top, r.right, r.bottom)

    /** Геометрия и метаданные кадра для манифеста; чего устройство не дало,
     *  остаётся null. */
    internal fun buildTransform(
        info: ImageInfoSnapshot,
        saved: CaptureSession.SaveResult,
        motion: StillnessDetector.MotionSnapshot,
    ): FrameTransform {
        // The camera id and the characteristics are both optional. A failed lookup gives null
        // fields instead of an exception.
        val camId = mainCameraId
        val ch = runCatching { characteristics(camId) }.getOrNull()

        // Метаданные того же кадра, иначе последние still, иначе preview.
        val stillResult = stillResults[info.timestampNs]
        val latestStill = lastStillResult
        // If no still is stored under the image timestamp, the newest still is used, then the
        // latest preview result; with none of them, every result-based field is null.
        val result = when {
            stillResult != null -> stillResult
            latestStill != null -> latestStill
            else -> lastRepeatingResult
        }
        // Example: no matching still but a latest still gives "still-latest". The match is by
        // equality, so when the matched still is also the latest one, the first branch gives
        // "still".
        val metaSource = when (result) {
            null -> null
            stillResult -> "still"
            latestStill -> "still-latest"
            else -> "preview"
        }

        val arraySize = ch?.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
        val physicalSize = ch?.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val tsSourceInt = ch?.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
        // Only REALTIME is named; any other non-null source is recorded as UNKNOWN.
        val tsSource = when (tsSourceInt) {
            null -> null
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME -> "REALTIME"
            else -> "UNKNOWN"
        }
        val physicalId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            result?.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID) else null

        // API 28+: дисторсия из результата, иначе из характеристик камеры.
        val distortion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // Distortion is null on every level below API 28, even if the characteristics would
            // have it.
            result?.get(CaptureResult.LENS_DISTORTION)
                ?: ch?.get(CameraCharacteristics.LENS_DISTORTION) else null
        // The per-result calibration is preferred, then the static characteristic.
        val calibration = result?.get(CaptureResult.LENS_INTRINSIC_CALIBRATION)
            ?: ch?.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)

        // API 30+: CONTROL_ZOOM_RATIO; на более старых — null.
        val zoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            // Below API 30 zoom stays null, which the "main" check below accepts.
            result?.get(CaptureResult.CONTROL_ZOOM_RATIO) else null

        val ver = AppVersion.of(this)
        // Display rotation when the transform is built, not when the shutter fired; null when the
        // root view has no display.
        val rotationDeg = binding.root.display?.rotation?.let {
            when (it) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                Surface.ROTATION_0 -> 0
                else -> null
            }
        }

        // "main" — основная задняя камера без зума (или зум неизвестен).
        val isMain = camId != null && camId == pickMainBackCameraId()
        // pickMainBackCameraId is queried again, so "main" requires the bound id to equal the
        // first back-facing id listed. Example: zoom 1.0 or null gives "main", while zoom 2.0
        // gives "unknown".
        val isClean = isMain && (zoom == null || zoom in 0.99f..1.01f)
        val cameraClass = when {
            isClean -> "main"
            else -> "unknown"
        }

        // Arguments are positional and must follow FrameTransform's constructor order. Focal
        // length falls back to the first listed available length, and the timestamp falls back to
        // the image's own.
        return FrameTransform(
            camId,
            physicalId,
            cameraClass,
            result?.get(CaptureResult.LENS_FOCAL_LENGTH)
                ?: ch?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull(),
            result?.get(CaptureResult.LENS_APERTURE),
            arraySize?.width,
            arraySize?.height,
            physicalSize?.width,
            physicalSize?.height,
            ch?.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { px(it) },
            ch?.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE)?.let { px(it) },
            result?.get(CaptureResult.SCALER_CROP_REGION)?.let { px(it) },
            zoom,
            ch?.get(CameraCharacteristics.SENSOR_ORIENTATION),
            rotationDeg,
            info.rotationDeg,
            info.width,
            info.height,
            info.cropRect,
            saved.sourceWidth,
            saved.sourceHeight,
            saved.sourceExifOrientation,
            saved.appliedRotationCwDeg,
            saved.appliedMirrorHorizontal,
            saved.appliedScale,
            saved.savedWidth,
            saved.savedHeight,
            saved.fileWidth,
            saved.fileHeight,
            saved.fileExifOrientation,
            distortion?.toList(),
            calibration?.toList(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                result?.get(CaptureResult.DISTORTION_CORRECTION_MODE) else null,
            result?.get(CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE),
            result?.get(CaptureResult.LENS_OPTICAL_STABILIZATION_MODE),
            result?.get(CaptureResult.SENSOR_TIMESTAMP) ?: info.timestampNs,
            tsSource,
            motion.gravityTimestampNs,
            motion.gyroTimestampNs,
            motion.accelTimestampNs,
            result?.get(CaptureResult.SENSOR_EXPOSURE_TIME),
            result?.get(CaptureResult.SENSOR_SENSITIVITY),
            ver.first,
            ver.second,
            CaptureSession.SCHEMA_VERSION,
            metaSource,
        )
    }

    /** Байты JPEG из первой плоскости ImageProxy. */
    internal fun imageProxyToJpeg(image: ImageProxy): ByteArray {
        // Assumes a JPEG image whose plane 0 holds the whole encoded file. Reading moves the
        // buffer position to the end, so a second call on the same image gets an empty array.
        val plane = image.planes[0].buffer
        val bytes = ByteArray(plane.remaining())
        plane.get(bytes)
        return bytes
    }

    /** Переходит к следующей недоснятой обязательной точке и перестраивает HUD.
     * [afterCapture] = true: перед следующим авто-снимком нужна переориентация. */
    internal fun advanceWaypoint(afterCapture: Boolean = false) {
        // Поиск от текущей точки, только если она обязательная.
        val currentRequired = currentWaypoint()?.required ?: false
        // An optional or missing current waypoint passes -1 as the search anchor instead of its
        // index.
        val anchor = if (currentRequired) waypointIndex else -1
        val next = session.nextMissingRequiredIndex(anchor)
        if (next == null) {
            // Все обязательные точки сняты — открываем review.
            Toast.makeText(this, getString(R.string.capture_all_done), Toast.LENGTH_LONG).show()
            // openReview finishes this activity; onWaypointChanged below still runs on the way
            // out.
            openReview()
        } else {
            waypointIndex = next
        }
        onWaypointChanged(afterCapture)
    }

    /** Пропустить точку: к следующей недоснятой обязательной, иначе к
     * следующей по списку (после последней — к первой). */
    private fun skipWaypoint() {
        val waypoints = session.route.waypoints
        val nextMissing = session.nextMissingRequiredIndex(waypointIndex)
        // A search result equal to the current index is not used, so the code falls through to the
        // plain next index.
        if (nextMissing != null && nextMissing != waypointIndex) {
            waypointIndex = nextMissing
            onWaypointChanged()
            return
        }
        // Wrap example: at index 4 of 5 waypoints, 5 is not below 5, so the index becomes 0.
        waypointIndex = (waypointIndex + 1).takeIf { it < waypoints.size } ?: 0
        onWaypointChanged()
    }

    /** Дополнительный снимок: к последней снятой точке, к текущей, к точке
     * из списка или без привязки — с причиной из списка. */
    private fun askExtraReason() {
        val waypoints = session.route.waypoints
        // Anchor is the waypoint of the most recent frame; it is null when there are no frames or
        // that waypoint is not in the route.
        val anchor = session.frames.maxByOrNull { it.capturedAtEpochMs }
            ?.let { frame -> waypoints.find { it.id == frame.waypointId } }
        val anchorRoot = rootOf(waypoints, anchor)
        val currentRoot = rootOf(waypoints, currentWaypoint())
        // Текущая совпадает с последней — второй пункт не показываем.
        val secondWaypoint = if (currentRoot != null && currentRoot.id == anchorRoot?.id) null else currentRoot
        val reasons = resources.getStringArray(R.array.capture_extra_reasons)

        // labels and onPick grow in step, so the dialog position indexes the matching action
        // directly.
        val labels = mutableListOf<String>()
        val onPick = mutableListOf<() -> Unit>()

        anchorRoot?.let { wp ->
            labels += getString(R.string.capture_extra_to_last, wp.label)
            onPick += { startExtra(getString(R.string.capture_extra_reason_more), wp) }
        }
        secondWaypoint?.let { wp ->
            labels += getString(R.string.capture_extra_to_current, wp.label)
            onPick += { startExtra(getString(R.string.capture_extra_reason_more), wp) }
        }
        labels += getString(R.string.capture_extra_pick)
        onPick += {
            val mainPoints = waypoints.filter {
                it.target.relatedWaypointId == null && !it.id.startsWith("extra:")
            }
            AlertDialog.Builder(this)
                .setTitle(R.string.capture_extra_pick_title)
                .setItems(mainPoints.map { it.label }.toTypedArray()) { _, position ->
                    startExtra(getString(R.string.capture_extra_reason_more), mainPoints[position])
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        // One unbound entry per configured reason; these pass a null parent.
        reasons.forEach { reason ->
            labels += getString(R.string.capture_extra_unbound, reason)
            onPick += { startExtra(reason, null) }
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.capture_extra_title)
            .setItems(labels.toTypedArray()) { _, position -> onPick[position]() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Корень точки: связанная точка по `target.relatedWaypointId`, если
     * найдена; иначе сама точка, если это не EXTRA (или EXTRA-угол); иначе null. */
    private fun rootOf(
        waypoints: List<Waypoint>,
        wp: Waypoint?,
    ): Waypoint? {
        val relatedId = wp?.target?.relatedWaypointId
        if (relatedId != null) {
            val related = waypoints.find { it.id == relatedId }
            if (related != null) return related
        }
        // Also reached when the related id is not in the route. Example: an EXTRA waypoint of kind
        // "corner" returns itself, and any other EXTRA waypoint returns null.
        return wp?.takeIf { it.type != WaypointType.EXTRA || it.target.kind == "corner" }
    }

    private fun startExtra(reason: String, parent: Waypoint?) {
        // The new waypoint is looked up in the route by its id; if it isn't found, the index
        // becomes -1 and currentWaypoint returns null.
        val added = session.addExtraWaypoint(reason, parent)
        waypointIndex = session.route.waypoints.indexOfFirst { it.id == added.id }
        onWaypointChanged()
    }

    /**
     * Every waypoint move ends here: stats restart, reaim is required only after a capture, and
     * auto capture waits armDelayMs from now.
     */
    private fun onWaypointChanged(afterCapture: Boolean = false) {
        stats = WaypointStats()
        requireReaim = afterCapture
        reaimPassed = false
        autoArmedAtMs = SystemClock.elapsedRealtime() + session.thresholds.armDelayMs
        updateHud()
    }

    private fun updateHud() {
        val wp = currentWaypoint()
        binding.instructionText.text = wp?.instruction ?: getString(R.string.capture_all_done)
        val waypoints = session.route.waypoints
        val required = waypoints.filter { it.required }
        // Progress counts only required waypoints; an optional current waypoint adds a mark after
        // the count.
        val done = required.count { session.isDone(it) }
        val optionalMark = if (wp?.required == false) getString(R.string.capture_optional_mark) else ""
        binding.progressText.text = getString(R.string.capture_progress, done, required.size) + optionalMark
        binding.planView.sketch = planSketch()
    }

    /** Скетч плана помещения с маршрутом, текущей и снятыми точками. */
    private fun planSketch(): PlanSketch? {
        val room = session.roomPlan ?: return null
        return PlanSketch.build(
            room,
            session.route,
            currentWaypoint(),
            session.frames.map { it.waypointId }.toSet(),
        )
    }

    /** Увеличенный скетч — тот же PlanView, крупно, с легендой и подсказкой
     *  текущей точки сверху. Открывается тапом по миниатюре. */
    private fun showPlan() {
        val sketch = planSketch() ?: return
        // Square side is 82% of the screen width, e.g. 1080 px gives 885 px after truncation.
        val size = (resources.displayMetrics.widthPixels * 0.82f).toInt()
        val planView = PlanView(this).apply {
            this.sketch = sketch
            layoutParams = ViewGroup.LayoutParams(size, size)
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // 12 dp converted to pixels for the current density.
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(TextView(context).apply {
                text = currentWaypoint()?.instruction ?: ""
                setPadding(0, 0, 0, pad)
            })
            addView(planView)
            addView(TextView(context).apply {
                text = getString(R.string.capture_plan_legend)
                textSize = 12f
                setPadding(0, pad, 0, 0)
            })
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.capture_plan_title)
            .setView(column)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun openReview() {
        // Результат Review уходит тому, кто открыл этот экран.
        val intent = Intent(this, ReviewActivity::class.java)
            .putExtra(EXTRA_SESSION_ID, session.sessionId)
            .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        // FLAG_ACTIVITY_FORWARD_RESULT makes Review answer this activity's caller, so finishing
        // here leaves the result path to that caller intact.
        startActivity(intent)
        finish()
    }

    /**
     * Per-image values copied out for buildTransform; timestampNs is looked up among the
     * stillResults keys.
     */
    internal data class ImageInfoSnapshot(
        val width: Int,
        val height: Int,
        val cropRect: PxRect,
        val rotationDeg: Int,
        val timestampNs: Long,
    )

    /**
     * Packed Y bytes with the image size they were taken at.
     */
    internal data class LumaFrame(val bytes: ByteArray, val width: Int, val height: Int)

    /** Статистика текущей точки: тики авто-спуска, причины блокировок и
     *  отказов, резкость кадров. Сбрасывается в onWaypointChanged. */
    internal class WaypointStats {
        var ticks = 0
        /**
         * Both clocks are read when the object is created, which happens on each waypoint change.
         */
        val shownAtEpochMs = System.currentTimeMillis()
        val shownAtElapsedMs = SystemClock.elapsedRealtime()
        val blocked = LinkedHashMap<String, Int>()
        val rejected = LinkedHashMap<String, Int>()
        val sharpness = ArrayList<Double>()
        /**
         * LinkedHashMap keeps reasons in the order first seen.
         */
        fun block(reason: String) { blocked[reason] = (blocked[reason] ?: 0) + 1 }
        fun reject(reason: String) { rejected[reason] = (rejected[reason] ?: 0) + 1 }
        /** Перцентиль резкости (p от 0 до 1). */
        fun percentile(p: Double): Double? {
            if (sharpness.isEmpty()) return null
            val sorted = sharpness.sorted()
            // Index chosen by truncation: with 5 values, p = 0.5 gives index 2 and p = 0.9 gives
            // index 3 (4 × 0.9 = 3.6). A p outside 0..1 is clamped to the ends.
            val index = ((sorted.size - 1) * p).toInt().coerceIn(0, sorted.size - 1)
            return sorted[index]
        }
    }
}
