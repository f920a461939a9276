/*
 * Drives the capture, review and capabilities activities under Robolectric on their real layouts.
 * The tests cover the route HUD and a manual shot, the auto shutter, skip and extra shots, camera
 * permission denial, an unreadable session, review with retake and finish, and the ARCore
 * availability poll. Capture screens start from the example room with a new session unless a test
 * passes its own extras. Shots click the shutter and wait until a frame is added and capturing has
 * ended. Dialogs are inspected as the latest AlertDialog through its title view and list adapter.
 */
package com.bravalor.capture.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.lanvilio.pilot.PilotStart
import app.lanvilio.pilot.PilotStart.Companion.waitFor
import com.bravalor.capture.R
import com.bravalor.capture.domain.CaptureSession
import com.bravalor.capture.domain.JpegInfo
import com.google.ar.core.ArCoreApk
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The capture, review and capabilities screens on their real layouts. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * As a getter it fetches the application on every access rather than holding one reference
     * from construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    init {
        PilotStart.startApp()
    }

    @After
    fun resetArCore() = ArCoreApk.setAvailability(ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE)

    /**
     * By default the intent carries the example room JSON and the new-session flag. setup() then
     * takes the activity through creation to a resumed, visible state.
     */
    private fun capture(extras: Intent.() -> Unit = {
        putExtra(CaptureActivity.EXTRA_ROOM_JSON, File("example/room.json").readText())
        putExtra(CaptureActivity.EXTRA_NEW_SESSION, true)
    }): ActivityController<CaptureActivity> =
        Robolectric.buildActivity(CaptureActivity::class.java, Intent(context, CaptureActivity::class.java).apply(extras)).setup()

    private fun CaptureActivity.shoot() {
        val frames = session.frames.size
        binding.shutterButton.performClick()
        // Waiting for both a larger frame count and isCapturing to drop ensures the frame and
        // manifest are written before the caller inspects them.
        waitFor { session.frames.size > frames && !isCapturing }
    }

    /**
     * alertTitle is the appcompat id of the dialog's title view, and the !! fails the test when
     * the dialog has no title.
     */
    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    /**
     * Every list entry is read as a string through the dialog's adapter, in display order.
     */
    private fun items(dialog: AlertDialog) = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    @Test
    fun `capture screen plans the route, shows the HUD and saves a manual JPEG with the manifest`() {
        val screen = capture().get()
        val first = screen.session.route.waypoints[0]
        assertEquals(first.instruction, screen.binding.instructionText.text.toString())
        // 15 is the number of waypoints planned for the example room, matching the 15 ids in the
        // route test.
        assertEquals("Снято 0 из 15", screen.binding.progressText.text.toString())
        assertNotNull(screen.binding.planView.sketch?.stand)

        screen.shoot()
        waitFor { screen.latestLuma != null }
        val frame = screen.session.frames.single()
        assertTrue(frame.capturedManually)
        assertEquals(first.id, frame.waypointId)
        // The saved JPEG must be 1600×1200 when read back from its file bytes.
        assertEquals(JpegInfo.Size(1600, 1200), JpegInfo.readSize(File(screen.session.dir(), frame.fileName).readBytes()))
        val manifest = JSONObject(File(screen.session.dir(), "manifest.json").readText())
        assertEquals(1, manifest.getJSONArray("frames").length())
        // After the shot, the instruction moves to the second waypoint and the count rises to 1.
        assertEquals(screen.session.route.waypoints[1].instruction, screen.binding.instructionText.text.toString())
        assertEquals("Снято 1 из 15", screen.binding.progressText.text.toString())
    }

    @Test
    fun `auto shutter fires once armed and still, then asks to re-aim`() {
        val screen = capture().get()
        // The test never clicks, so this frame comes from the auto shutter and records more than
        // zero ticks.
        waitFor { screen.session.frames.size == 1 && !screen.isCapturing }
        val frame = screen.session.frames.single()
        assertFalse(frame.capturedManually)
        assertTrue(frame.autoShutter!!.ticks > 0)
        // After the auto shot the hint switches to the re-aim text. The single frame count
        // afterwards shows that no second shot fired at the same spot.
        waitFor { screen.binding.hintText.text.toString() == screen.getString(R.string.capture_hint_reaim) }
        assertEquals(1, screen.session.frames.size)
    }

    @Test
    fun `skip moves on, and an extra shot is added with a reason from the list`() {
        val screen = capture().get()
        // Skip moves to the next waypoint without saving a frame.
        screen.binding.skipButton.performClick()
        assertEquals(screen.session.route.waypoints[1].instruction, screen.binding.instructionText.text.toString())

        screen.binding.extraButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val reasons = screen.resources.getStringArray(R.array.capture_extra_reasons)
        // The last entries in the extra dialog are one unbound line per reason, each formatted
        // with capture_extra_unbound. Clicking the final entry picks the last reason.
        assertEquals(reasons.map { screen.getString(R.string.capture_extra_unbound, it) }, items(dialog).takeLast(reasons.size))
        shadowOf(dialog.listView).performItemClick(items(dialog).size - 1)
        // The extra is appended to the route as extra:1 and becomes the current waypoint. The
        // count stays at 0 of 15, with a note that the point is optional.
        val extra = screen.session.route.waypoints.last()
        assertEquals("extra:1", extra.id)
        assertEquals(reasons.last(), extra.target.reason)
        assertEquals(extra.instruction, screen.binding.instructionText.text.toString())
        assertEquals("Снято 0 из 15 · необязательная точка", screen.binding.progressText.text.toString())

        // Clicking the plan sketch opens the plan dialog.
        screen.binding.planView.performClick()
        assertEquals(screen.getString(R.string.capture_plan_title), title(ShadowDialog.getLatestDialog() as AlertDialog))
    }

    @Test
    fun `without the camera permission the reason is asked first, and later closes the screen`() {
        // With CAMERA denied before launch, the rationale dialog appears first, and its negative
        // button finishes the activity.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        val screen = capture().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.camera_permission_title), title(dialog))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { screen.isFinishing }
    }

    @Test
    fun `an unreadable session shows the read error with retry and reports it`() {
        val id = capture().get().session.sessionId
        // A JSON array replaces the manifest where an object is expected, which makes the session
        // unreadable on the next open.
        File(CaptureSession.sessionDir(context, id), "manifest.json").writeText("[]")
        val screen = capture { putExtra(CaptureActivity.EXTRA_SESSION_ID, id) }.get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Проход не открыт", title(dialog))
        // The result intent carries the read-error flag, so the caller learns about the failure
        // even before the user acts.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra(CaptureReadError.EXTRA_READ_ERROR, false))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        // The positive button retries, which shows another dialog; at least two dialogs have been
        // shown by now.
        assertTrue(ShadowDialog.getShownDialogs().size >= 2)
    }

    @Test
    fun `review lists every waypoint, retakes the newest frame and finishes the session`() {
        val shot = capture().get()
        // One manual shot is taken before review, so the first cell reads done-manual and the
        // summary counts 1 of 15.
        shot.shoot()
        val session = shot.session
        val controller = Robolectric.buildActivity(
            ReviewActivity::class.java,
            Intent(context, ReviewActivity::class.java).putExtra("session_id", session.sessionId),
        ).setup()
        val review = controller.get()
        val grid = review.findViewById<RecyclerView>(R.id.gridRecycler)
        assertEquals(session.route.waypoints.size, grid.adapter!!.itemCount)
        assertEquals(review.getString(R.string.review_summary, 1, 15, 0), review.findViewById<TextView>(R.id.summaryText).text.toString())
        val first = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(review.getString(R.string.review_status_done_manual), first.findViewById<TextView>(R.id.statusText).text.toString())

        // Finishing returns RESULT_OK with the session id, marks the manifest finished and shows
        // the saved toast.
        review.findViewById<android.view.View>(R.id.finishButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(review).resultCode)
        assertEquals(session.sessionId, shadowOf(review).resultIntent.getStringExtra("session_id"))
        assertTrue(JSONObject(File(session.dir(), "manifest.json").readText()).getBoolean("finished"))
        assertEquals(review.getString(R.string.review_saved, session.sessionId), ShadowToast.getTextOfLatestToast())

        // A second review starts from the same intent. Retake on the first cell starts a capture
        // aimed at waypoint 0 and removes that waypoint's newest frame, the only one, so the
        // resumed session has no frames.
        val again = Robolectric.buildActivity(ReviewActivity::class.java, controller.intent).setup().get()
        again.findViewById<RecyclerView>(R.id.gridRecycler).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<android.view.View>(R.id.retakeButton).performClick()
        val retake = shadowOf(again).nextStartedActivity
        assertEquals(session.route.waypoints[0].id, retake.getStringExtra("target_waypoint_id"))
        assertTrue(CaptureSession.resume(context, session.sessionId)!!.frames.isEmpty())
    }

    @Test
    fun `capabilities screen shows the report, polls while ARCore is checking and starts the capture`() {
        ArCoreApk.setAvailability(ArCoreApk.Availability.UNKNOWN_CHECKING)
        val start = Intent(context, CapabilitiesActivity::class.java).putExtra(CaptureActivity.EXTRA_ROOM_JSON, "{}")
        val screen = Robolectric.buildActivity(CapabilitiesActivity::class.java, start).setup().get()
        val rows = screen.findViewById<RecyclerView>(R.id.rowsRecycler)
        fun value(title: String): String {
            // Measuring and laying out before every read makes the RecyclerView bind its rows into
            // child views.
            rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
            return (0 until rows.childCount).map { rows.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.rowTitle).text == title }
                .findViewById<TextView>(R.id.rowValue).text.toString()
        }
        assertEquals(screen.getString(R.string.cap_value_checking), value("ARCore"))
        ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED)
        // While ARCore reports checking, the row shows the checking value. Once availability
        // changes, 400 ms of main looper time lets the screen's poll run and update the row to
        // yes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        assertEquals(screen.getString(R.string.cap_value_yes), value("ARCore"))

        // Start opens CaptureActivity with the same room JSON, passes the result through with
        // FLAG_ACTIVITY_FORWARD_RESULT and finishes this screen.
        screen.findViewById<android.view.View>(R.id.startButton).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, next.component!!.className)
        assertEquals("{}", next.getStringExtra(CaptureActivity.EXTRA_ROOM_JSON))
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        assertTrue(screen.isFinishing)
    }
}
