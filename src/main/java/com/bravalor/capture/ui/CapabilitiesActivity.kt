/*
 * Shows a device capability report as a list of title/value rows and then hands off to
 * CaptureActivity. onCreate sets up the list and the start button, then calls refresh. refresh
 * collects a DeviceCapabilityReport and renders it. While the ARCore state reads "checking",
 * refresh schedules itself again on a main-thread handler every 400 ms, up to 15 times. onDestroy
 * clears the handler so no scheduled refresh runs after the activity is gone.
 */
package com.bravalor.capture.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravalor.capture.R
import com.bravalor.capture.databinding.ActivityCapabilitiesBinding
import com.bravalor.capture.domain.DeviceCapabilityReport

/**
 * Экран с отчётом о возможностях устройства. Показывает таблицу
 * ([DeviceCapabilityReport.collect]) и даёт кнопку «Начать», которая
 * открывает [CaptureActivity].
 */
class CapabilitiesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCapabilitiesBinding
    /**
     * The handler uses the main looper, so delayed refreshes run on the UI thread and can touch
     * binding.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The poll counter is never reset, so the 15-poll cap covers this activity instance's whole
     * lifetime.
     */
    private var pollAttempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCapabilitiesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.rowsRecycler.layoutManager = LinearLayoutManager(this)
        binding.startButton.setOnClickListener {
            val i = Intent(this, CaptureActivity::class.java)
            // The launching extras are copied onto the new intent. FLAG_ACTIVITY_FORWARD_RESULT
            // plus the finish below hand CaptureActivity's result directly to whoever started this
            // screen.
            intent.extras?.let(i::putExtras)
            i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            startActivity(i)
            finish()
        }
        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending post, so a queued refresh never fires against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    /** Перечитывает отчёт; пока статус ARCore «checking», опрашивает повторно (не более 15 раз). */
    private fun refresh() {
        val report = DeviceCapabilityReport.collect(this)
        render(report)
        // Example: the first read happens at 0 ms, with repeats roughly every 400 ms. Once
        // pollAttempts reaches 15, the last render stays, even if it still shows "checking".
        if (report.arCoreState == "checking" && pollAttempts < 15) {
            pollAttempts++
            handler.postDelayed({ refresh() }, 400)
        }
    }

    private fun render(report: DeviceCapabilityReport) {
        val rows = mutableListOf<Pair<String, String>>()
        rows += getString(R.string.cap_row_model) to "${report.manufacturer} ${report.model}"
        rows += getString(R.string.cap_row_android) to "Android ${report.androidRelease} (SDK ${report.androidSdkInt})"
        rows += getString(R.string.cap_row_arcore) to arCoreLabel(report.arCoreState)
        // The depth flag is nullable: null means the answer is unknown and is shown as such rather
        // than as "no".
        rows += getString(R.string.cap_row_depth) to when (report.arCoreDepthSupported) {
            true -> getString(R.string.cap_value_yes)
            false -> getString(R.string.cap_value_no)
            null -> getString(R.string.cap_value_unknown)
        }
        rows += getString(R.string.cap_row_level) to featureLevelLabel(report.featureLevel)
        report.cameras.forEach { cam ->
            val fov = cam.fieldOfViewDeg?.let { (h, v) -> "%.0f°×%.0f°".format(h, v) } ?: "—"
            // An empty focal list shows a dash. Otherwise values are joined with one decimal in
            // the default locale, so [4.38] gives "4.4".
            val focal = cam.focalLengthsMm.takeIf { it.isNotEmpty() }
                ?.joinToString { "%.1f".format(it) } ?: "—"
            rows += "${getString(R.string.cap_row_camera_prefix)} ${cam.id} (${cam.lensFacing})" to
                "f=$focal мм, FOV≈$fov, depth=${if (cam.supportsDepth) "да" else "нет"}"
        }
        // Each render builds a fresh adapter, so every poll replaces the whole list.
        binding.rowsRecycler.adapter = CapabilityRowAdapter(rows)
        binding.startButton.isEnabled = true
    }

    /**
     * Any state other than the three known strings is shown as unknown.
     */
    private fun arCoreLabel(state: String): String = when (state) {
        "supported" -> getString(R.string.cap_value_yes)
        "unsupported" -> getString(R.string.cap_value_no)
        "checking" -> getString(R.string.cap_value_checking)
        else -> getString(R.string.cap_value_unknown)
    }

    /**
     * Unrecognised levels fall back to the basic label. The two ARCore labels are fixed text, not
     * string resources.
     */
    private fun featureLevelLabel(level: String): String = when (level) {
        "arcore_depth" -> "ARCore + Depth"
        "arcore" -> "ARCore"
        else -> getString(R.string.cap_value_basic)
    }

}
