/*
 * Shows a two-column review grid for one capture session. The session id comes from the intent or
 * from the active session. onResume reloads the session each time the screen returns, rebuilds the
 * grid and the summary, and sets a default cancelled result. Each cell shows the newest attempt
 * for its waypoint. Retake removes that frame and hands off to capture, passing the result along,
 * while Finish closes the session and reports success.
 */
package com.bravalor.capture.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravalor.capture.R
import com.bravalor.capture.databinding.ActivityReviewBinding
import com.bravalor.capture.databinding.ItemReviewFrameBinding
import com.bravalor.capture.domain.CaptureManifestException
import com.bravalor.capture.domain.CaptureSession
import com.bravalor.capture.domain.Waypoint
import java.io.File

/**
 * Session review grid: every waypoint with its thumbnail, status, Retake,
 * and a summary (X/N required · M optional · L low-light). "Finish" → results.
 */
class ReviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReviewBinding
    /**
     * Null until onResume loads the session, and reset to null if loading fails, so Finish then
     * does nothing.
     */
    private var session: CaptureSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Tries the intent extra first, then the active session, and if neither exists it shows a
        // toast and closes the screen before any layout setup.
        val sessionId = intent.getStringExtra(CaptureActivity.EXTRA_SESSION_ID)
            ?: CaptureSession.activeSessionId(this)
            ?: run { Toast.makeText(this, getString(R.string.capture_no_room), Toast.LENGTH_LONG).show(); finish(); return }
        intent.putExtra(CaptureActivity.EXTRA_SESSION_ID, sessionId)

        binding.gridRecycler.layoutManager = GridLayoutManager(this, 2)

        binding.finishButton.setOnClickListener {
            val s = session ?: return@setOnClickListener
            // Replaces the cancelled result that onResume set with RESULT_OK carrying the same
            // session id.
            s.finish()
            setResult(Activity.RESULT_OK, Intent().putExtra(CaptureActivity.EXTRA_SESSION_ID, s.sessionId))
            Toast.makeText(this, getString(R.string.review_saved, s.dir().name), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resolved from the intent, where onCreate stores the session id it settled on.
        val sessionId = intent.getStringExtra(CaptureActivity.EXTRA_SESSION_ID) ?: return
        // Cleared first so that a failed resume cannot leave a stale session behind.
        session = null
        try {
            session = CaptureSession.resume(this, sessionId) ?: throw CaptureManifestException()
            // Leaving with Back reports a cancel that still carries the session id.
            setResult(Activity.RESULT_CANCELED, Intent().putExtra(CaptureActivity.EXTRA_SESSION_ID, sessionId))
            renderGrid()
        } catch (e: Exception) {
            // Review grid stays unreadable — disable Finish and report instead of
            // exiting silently.
            binding.finishButton.isEnabled = false
            // Recreate runs onCreate and onResume again, which retries the load.
            CaptureReadError.show(this) { recreate() }
        }
    }

    private fun renderGrid() {
        val s = session ?: return
        // sortedBy is stable and false sorts before true, so required waypoints come first and
        // each group keeps its route order.
        val waypoints = s.route.waypoints.sortedBy { !it.required }   // required first

        binding.gridRecycler.adapter = FrameAdapter(s, waypoints) { waypoint ->
            // Retake: delete only the newest frame of this waypoint, never a sibling,
            // then return to capture positioned on it.
            s.framesFor(waypoint.id).maxByOrNull { it.attempt }?.let { s.deleteFrame(it) }
            // FLAG_ACTIVITY_FORWARD_RESULT passes this screen's result target on to
            // CaptureActivity, and the finish() that follows takes this screen off the stack.
            startActivity(
                Intent(this, CaptureActivity::class.java)
                    .putExtra(CaptureActivity.EXTRA_SESSION_ID, s.sessionId)
                    .putExtra(CaptureActivity.EXTRA_TARGET_WAYPOINT_ID, waypoint.id)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            )
            finish()
        }

        // For example, with three required waypoints of which two are done and one optional
        // waypoint done, the summary gets 2, 3 and 1.
        val required = s.route.waypoints.filter { it.required }
        val reqDone = required.count { s.isDone(it) }
        val optDone = s.route.waypoints.count { !it.required && s.isDone(it) }
        val summary = getString(R.string.review_summary, reqDone, required.size, optDone)
        // Only each waypoint's newest attempt counts, so a dark frame that a later retake has
        // replaced is not counted.
        val lowLight = s.route.waypoints.count { wp ->
            s.framesFor(wp.id).maxByOrNull { it.attempt }?.isLowLight(s.thresholds) == true
        }
        binding.summaryText.text = if (lowLight > 0) {
            "$summary\n" + getString(R.string.review_low_light, lowLight)
        } else summary
        // Finish stays disabled until the session holds at least one frame of any kind.
        binding.finishButton.isEnabled = s.frames.isNotEmpty()
    }

    private inner class FrameAdapter(
        private val s: CaptureSession,
        private val waypoints: List<Waypoint>,
        private val onRetake: (Waypoint) -> Unit,
    ) : RecyclerView.Adapter<FrameAdapter.Holder>() {

        inner class Holder(val b: ItemReviewFrameBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemReviewFrameBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = waypoints.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val waypoint = waypoints[position]
            // When a waypoint has several attempts, the one with the highest attempt number is
            // shown.
            val frame = s.framesFor(waypoint.id).maxByOrNull { it.attempt }
            holder.b.captionText.text = waypoint.label

            if (frame != null) {
                val file = File(s.dir(), frame.fileName)
                if (file.exists()) {
                    // A sample size of 8 decodes one eighth of the width and of the height, so a
                    // 4000×3000 photo becomes about 500×375.
                    val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
                    holder.b.thumbnail.setImageBitmap(BitmapFactory.decodeFile(file.path, opts))
                } else {
                    // Holders are recycled, so the image must be cleared here or a previous cell's
                    // thumbnail would stay visible.
                    holder.b.thumbnail.setImageDrawable(null)
                }
                val base = getString(if (frame.capturedManually) R.string.review_status_done_manual
                else R.string.review_status_done_auto)
                holder.b.statusText.text =
                    if (frame.isLowLight(s.thresholds)) base + getString(R.string.review_status_low_light_suffix) else base
                holder.b.retakeButton.text = getString(R.string.review_retake)
            } else {
                holder.b.thumbnail.setImageDrawable(null)
                holder.b.statusText.text = getString(
                    if (waypoint.required) R.string.review_status_missing else R.string.review_status_optional
                )
                // Never-captured waypoints offer Shoot, not Retake — there's no frame to replace.
                holder.b.retakeButton.text = getString(R.string.review_shoot)
            }
            // The listener is set again on every bind, so a recycled holder retakes its current
            // waypoint rather than an earlier one.
            holder.b.retakeButton.setOnClickListener { onRetake(waypoint) }
        }
    }
}
