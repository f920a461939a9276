package com.bravalor.capture.domain

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Stillness check:
 *  - the magnitude difference between two consecutive accelerometer readings;
 *  - the raw gyroscope angular speed;
 *  - either one above its threshold counts as motion; [CaptureThresholds.stillDurationMs] after
 *    the last motion → still.
 *
 * Also records the gravity vector (TYPE_GRAVITY first, the accelerometer reading without it), from
 * which [OrientationMath] derives the camera orientation.
 */
class StillnessDetector(context: Context, private val thresholds: CaptureThresholds = CaptureThresholds.DEFAULT)
    : SensorEventListener {

    data class MotionSnapshot(
        val maxAccelDeltaInWindow: Float,
        val maxGyroSpeedInWindow: Float,
        val stillForMs: Long,
        val gravity: FloatArray?,
        val gravityTimestampNs: Long?,
        val gyroTimestampNs: Long?,
        val accelTimestampNs: Long?,
    )

    /** Device rotation accumulated since the reference was reset. */
    data class Travel(val maxRotationDeg: Float, val strongMotionMs: Long)

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

    private var lastMotionAtMs = 0L
    private var gravity: FloatArray? = null
    private var gravityTsNs: Long? = null
    private var gyroTsNs: Long? = null
    private var accelTsNs: Long? = null

    // Timestamps of the last accelerometer/gyro events, and the accumulated strong-motion time
    // (cleared by markReference).
    private var lastAccelEventNs = 0L
    private var lastGyroEventNs = 0L
    private var strongMotionMs = 0L

    // Absolute rotation reference (game rotation vector quaternion; without it, a small-angle
    // approximation).
    private val gyroNet = FloatArray(3)
    private var quat: FloatArray? = null
    private var refQuat: FloatArray? = null
    private var maxRotationDeg = 0f

    // Sliding windows: the samples of the last stillDurationMs.
    private val accelWindow = ArrayDeque<Pair<Long, Float>>()
    private val gyroWindow = ArrayDeque<Pair<Long, Float>>()
    private var lastAccelMagnitude = Float.NaN

    fun start() {
        // Counting the start as motion makes isStill() false until stillDurationMs has passed.
        lastMotionAtMs = SystemClock.elapsedRealtime()
        lastAccelMagnitude = Float.NaN
        accelerometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        gyroscope?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        gravitySensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        rotationSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    /** Resets the reference: travel() then accumulates only the rotation from here on. */
    fun markReference() {
        // If no rotation reading has arrived yet, refQuat becomes null and the next rotation event
        // fills it in.
        refQuat = quat?.copyOf()
        maxRotationDeg = 0f
        strongMotionMs = 0L
        // This restarts the gyro-integration fallback from zero rotation.
        gyroNet.fill(0f)
    }

    /** Device rotation accumulated since the last markReference. */
    fun travel(): Travel = Travel(maxRotationDeg, strongMotionMs)

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    /** Records now as the latest motion, restarting the stillness timer. */
    fun markMotion() {
        lastMotionAtMs = SystemClock.elapsedRealtime()
    }

    fun isStill(): Boolean =
        SystemClock.elapsedRealtime() - lastMotionAtMs >= thresholds.stillDurationMs

    /** Camera orientation from the current gravity vector; null while there is no gravity reading yet. */
    fun orientation(): OrientationMath.CameraOrientation? =
        gravity?.let { OrientationMath.fromGravity(it[0], it[1], it[2]) }

    /** A copy of the current gravity vector (null when there is none). */
    fun gravityVector(): FloatArray? = gravity?.copyOf()

    fun snapshot(): MotionSnapshot {
        val now = SystemClock.elapsedRealtime()
        trim(now)
        return MotionSnapshot(
            maxAccelDeltaInWindow = accelWindow.maxOfOrNull { it.second } ?: 0f,
            maxGyroSpeedInWindow = gyroWindow.maxOfOrNull { it.second } ?: 0f,
            stillForMs = now - lastMotionAtMs,
            gravity = gravity?.copyOf(),
            gravityTimestampNs = gravityTsNs,
            gyroTimestampNs = gyroTsNs,
            accelTimestampNs = accelTsNs,
        )
    }

    private fun trim(now: Long) {
        val windowStart = now - thresholds.stillDurationMs
        // A sample stays while its time is at least now minus stillDurationMs.
        while (accelWindow.isNotEmpty() && accelWindow.first().first < windowStart) accelWindow.removeFirst()
        while (gyroWindow.isNotEmpty() && gyroWindow.first().first < windowStart) gyroWindow.removeFirst()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val now = SystemClock.elapsedRealtime()
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                accelTsNs = event.timestamp
                val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
                val mag = sqrt(x * x + y * y + z * z)
                // The first reading after start has nothing to compare with, so it counts as delta
                // 0 and is never treated as motion.
                val delta = if (lastAccelMagnitude.isNaN()) 0f else abs(mag - lastAccelMagnitude)
                lastAccelMagnitude = mag
                // Window times use elapsedRealtime ms rather than the event timestamp, so they
                // match trim().
                accelWindow.addLast(now to delta)
                if (delta > thresholds.accelDelta) lastMotionAtMs = now
                // Accumulates how long the acceleration difference stays above reaimAccelDelta (at
                // most 100 ms a step).
                val dtMs = if (lastAccelEventNs == 0L) 0L
                           else ((event.timestamp - lastAccelEventNs) / 1_000_000L).coerceIn(0L, 100L)
                lastAccelEventNs = event.timestamp
                if (delta > thresholds.reaimAccelDelta) strongMotionMs += dtMs
                if (gravitySensor == null) { // without TYPE_GRAVITY the accelerometer reading serves as gravity
                    // Without TYPE_GRAVITY, this value also carries linear acceleration, not just
                    // gravity.
                    gravity = floatArrayOf(x, y, z)
                    gravityTsNs = event.timestamp
                }
            }
            Sensor.TYPE_GYROSCOPE -> {
                gyroTsNs = event.timestamp
                val gx = event.values[0]; val gy = event.values[1]; val gz = event.values[2]
                val speed = sqrt(gx * gx + gy * gy + gz * gz)
                gyroWindow.addLast(now to speed)
                if (speed > thresholds.gyroSpeed) lastMotionAtMs = now
                val dt = if (lastGyroEventNs == 0L) 0f
                         else ((event.timestamp - lastGyroEventNs) / 1_000_000_000f).coerceIn(0f, 0.1f)
                lastGyroEventNs = event.timestamp
                // Without a rotation vector, falls back to integrating the gyro (small-angle
                // approximation, no drift correction).
                if (rotationSensor == null) {
                    // Adding per-axis angles is a small-angle approximation. It drifts without
                    // correction, and only the peak is kept.
                    gyroNet[0] += gx * dt; gyroNet[1] += gy * dt; gyroNet[2] += gz * dt
                    val netAngle = Math.toDegrees(
                        sqrt(gyroNet[0] * gyroNet[0] + gyroNet[1] * gyroNet[1] + gyroNet[2] * gyroNet[2]).toDouble()
                    ).toFloat()
                    if (netAngle > maxRotationDeg) maxRotationDeg = netAngle
                }
            }
            Sensor.TYPE_GRAVITY -> {
                // fused gravity direction; falls back to TYPE_ACCELEROMETER if unavailable.
                gravity = floatArrayOf(event.values[0], event.values[1], event.values[2])
                gravityTsNs = event.timestamp
            }
            Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                val v = event.values
                // Some devices report only x, y, z for this sensor. w is rebuilt from the
                // unit-norm rule and floored at 0 so rounding can't feed a negative into sqrt. For
                // example, (0.6, 0, 0) gives w = 0.8.
                val w = if (v.size >= 4) v[3]
                        else sqrt((1f - v[0] * v[0] - v[1] * v[1] - v[2] * v[2]).coerceAtLeast(0f))
                val q = floatArrayOf(v[0], v[1], v[2], w)
                quat = q
                val ref = refQuat
                // The first rotation reading after a reference reset (or before any reset) becomes
                // the reference, so travel starts at 0 degrees.
                if (ref == null) refQuat = q.copyOf()
                else {
                    val a = OrientationMath.quatAngleDeg(ref, q)
                    // This keeps the peak angle, so turning back toward the reference never lowers
                    // it.
                    if (a > maxRotationDeg) maxRotationDeg = a
                }
            }
        }
        trim(now)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
