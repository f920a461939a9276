/*
 * Drives both plugins the way the page does, through the PilotStart helpers: send posts one
 * message to the bridge, answer polls the last `Capacitor.fromNative` call for that callback id,
 * and playLaunched or a hand-built controller stands in for the capture and review screens. Every
 * test starts from its own MainActivity, and assertions read the JSON answer rather than plugin
 * internals. A capture launch must be answered by a result before its call resolves, so each send
 * that starts a screen is followed by a wait for the started activity and then receiveResult.
 */
package app.lanvilio.pilot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import app.lanvilio.pilot.PilotStart.Companion.answer
import app.lanvilio.pilot.PilotStart.Companion.call
import app.lanvilio.pilot.PilotStart.Companion.playLaunched
import app.lanvilio.pilot.PilotStart.Companion.send
import app.lanvilio.pilot.PilotStart.Companion.waitFor
import com.bravalor.capture.ui.CaptureActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plugins as the web app reaches them: through the bridge that MainActivity builds. */
@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own started
     * MainActivity and bridge.
     */
    private val app = PilotStart.startApp()
    private val main get() = app.get()
    /**
     * A getter, so each use yields a fresh object and one test step cannot leak keys into the
     * next.
     */
    private val host get() = JSONObject().put("estimateId", "E-7").put("roomId", "r1")
    private val room get() = JSONObject(File("example/room.json").readText())

    /**
     * Copies through a toString round trip before put, so the receiver stays untouched; chained
     * calls such as `host.with(...).with(...)` each add to the copy.
     */
    private fun JSONObject.with(key: String, value: Any) = JSONObject(toString()).put(key, value)
    /**
     * Fails with the whole answer as the message when success is false; a successful answer
     * without data gives an empty object, so callers can still query keys.
     */
    private fun data(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), answer.getBoolean("success"))
        return answer.optJSONObject("data") ?: JSONObject()
    }
    /**
     * Asserts the call failed and returns the error code, or an empty string when the error has no
     * code.
     */
    private fun errorCode(answer: JSONObject): String {
        assertFalse(answer.optBoolean("success"))
        return answer.getJSONObject("error").optString("code")
    }

    /** Starts a capture through the plugin, shoots the first waypoint and leaves the screen unfinished. */
    private fun leaveUnfinished(): JSONObject {
        // No resume flag is sent here, unlike the full-run test.
        val id = send(main, "RoomCapture", "startCaptureSession", host.with("room", room))
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val launched = shadowOf(main).nextStartedActivityForResult.intent
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, launched).setup()
        capture.get().binding.shutterButton.performClick()
        // Waits for exactly one saved frame and for isCapturing to drop, which the capture
        // callback does last, so the waypoint has already advanced.
        waitFor { capture.get().session.frames.size == 1 && !capture.get().isCapturing }
        capture.get().finish()
        // The result code and intent come from the capture screen itself, not from a review.
        shadowOf(main).receiveResult(launched, shadowOf(capture.get()).resultCode, shadowOf(capture.get()).resultIntent)
        capture.pause().stop().destroy()
        return data(answer(main, id))
    }

    @Test
    fun `app start builds the bridge with both plugins`() {
        assertNotNull(main.bridge.getPlugin("SessionVault"))
        assertNotNull(main.bridge.getPlugin("RoomCapture"))
    }

    @Test
    fun `vault stores the value encrypted, reads it back and clears it`() {
        data(call(main, "SessionVault", "set", JSONObject().put("value", "s3cret-token")))
        // The stored blob is Base64 under key "blob"; the decoded bytes must not contain the
        // plaintext.
        val blob = main.getSharedPreferences("session-vault", Context.MODE_PRIVATE).getString("blob", null)!!
        assertFalse(String(Base64.decode(blob, Base64.NO_WRAP)).contains("s3cret"))
        assertEquals("s3cret-token", data(call(main, "SessionVault", "get", JSONObject())).getString("value"))

        // A set without a value clears the entry, and a later get answers with a null value, not
        // an error.
        data(call(main, "SessionVault", "set", JSONObject()))
        assertTrue(data(call(main, "SessionVault", "get", JSONObject())).isNull("value"))
    }

    @Test
    fun `vault get rejects a blob that fails the tag check`() {
        data(call(main, "SessionVault", "set", JSONObject().put("value", "v")))
        val prefs = main.getSharedPreferences("session-vault", Context.MODE_PRIVATE)
        // Changing one byte of the stored blob must make get fail instead of returning altered
        // text.
        val bytes = Base64.decode(prefs.getString("blob", null), Base64.NO_WRAP).also { it[0] = (it[0] + 1).toByte() }
        prefs.edit().putString("blob", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
        val answer = call(main, "SessionVault", "get", JSONObject())
        assertFalse(answer.getBoolean("success"))
    }

    @Test
    fun `startCaptureSession resolves with the finished result once every waypoint is shot`() {
        val id = send(main, "RoomCapture", "startCaptureSession", host.with("room", room).with("resume", false))
        playLaunched(app, shootAll = true)
        val result = data(answer(main, id))
        assertEquals("room-capture/1", result.getString("contract"))
        assertEquals("finished", result.getString("status"))
        assertEquals("E-7", result.getString("estimateId"))
        val summary = result.getJSONObject("summary")
        // example/room.json plans 15 required waypoints; shooting every waypoint marks all 15
        // done.
        assertEquals(15, summary.getInt("requiredTotal"))
        assertEquals(15, summary.getInt("requiredDone"))
        val attachments = result.getJSONArray("attachments")
        // One attachment more than the 15 frames, and every listed path must exist as a file.
        assertEquals(16, attachments.length())
        for (i in 0 until attachments.length()) assertTrue(File(attachments.getJSONObject(i).getString("path")).isFile)
    }

    @Test
    fun `an unfinished capture is found, resumed, listed and finished from the saved review`() {
        // Before any capture there is no unfinished session for this host.
        assertTrue(data(call(main, "RoomCapture", "getUnfinished", host)).isNull("sessionId"))
        val left = leaveUnfinished()
        assertEquals("cancelled", left.getString("status"))
        val sessionId = left.getString("sessionId")

        val unfinished = data(call(main, "RoomCapture", "getUnfinished", host))
        assertEquals(sessionId, unfinished.getString("sessionId"))
        // The unfinished result reports the single frame that leaveUnfinished shot.
        assertEquals(1, unfinished.getJSONObject("result").getJSONObject("summary").getInt("requiredDone"))
        // Lookup is per room: another roomId under the same estimate finds nothing.
        assertTrue(data(call(main, "RoomCapture", "getUnfinished", host.with("roomId", "other"))).isNull("sessionId"))

        // Without resume:false the plugin reopens the unfinished session: the launch intent
        // carries its session_id and no room_json. This call is never answered.
        send(main, "RoomCapture", "startCaptureSession", host.with("room", room))
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val resumed = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(sessionId, resumed.getStringExtra("session_id"))
        assertFalse(resumed.hasExtra("room_json"))

        val sessions = data(call(main, "RoomCapture", "listSavedSessions", host)).getJSONArray("sessions")
        assertEquals(1, sessions.length())
        assertEquals(sessionId, sessions.getJSONObject(0).getString("sessionId"))
        assertEquals(1, sessions.getJSONObject(0).getInt("frames"))
        // Listing is per estimate: E-8 sees none of E-7's sessions.
        assertEquals(0, data(call(main, "RoomCapture", "listSavedSessions", host.with("estimateId", "E-8"))).getJSONArray("sessions").length())

        val id = send(main, "RoomCapture", "openSavedSession", host.with("sessionId", sessionId))
        // Only the review button and Finish are used, and that alone yields status "finished";
        // afterwards the session no longer counts as unfinished.
        playLaunched(app, shootAll = false)
        val finished = data(answer(main, id))
        assertEquals("finished", finished.getString("status"))
        assertTrue(data(call(main, "RoomCapture", "getUnfinished", host)).isNull("sessionId"))
    }

    @Test
    fun `calls reject with BAD_ARGS, NO_SESSION and CAPTURE_READ_FAILED`() {
        for (method in listOf("startCaptureSession", "getUnfinished", "listSavedSessions", "openSavedSession")) {
            // Options holding only estimateId are rejected as BAD_ARGS by each of the four
            // methods.
            assertEquals(method, "BAD_ARGS", errorCode(call(main, "RoomCapture", method, JSONObject().put("estimateId", "E-7"))))
        }
        // openSavedSession needs a sessionId; an unknown one answers NO_SESSION.
        assertEquals("BAD_ARGS", errorCode(call(main, "RoomCapture", "openSavedSession", host)))
        assertEquals("NO_SESSION", errorCode(call(main, "RoomCapture", "openSavedSession", host.with("sessionId", "nope"))))

        val id = send(main, "RoomCapture", "startCaptureSession", host.with("room", room))
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        // A cancelled result with no intent leaves no session to report, so the call answers
        // NO_SESSION.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("NO_SESSION", errorCode(answer(main, id)))

        val sessionId = leaveUnfinished().getString("sessionId")
        // A corrupt manifest hides the session from getUnfinished and makes openSavedSession
        // answer CAPTURE_READ_FAILED.
        File(left(sessionId), "manifest.json").writeText("{ broken")
        assertTrue(data(call(main, "RoomCapture", "getUnfinished", host)).isNull("sessionId"))
        assertEquals("CAPTURE_READ_FAILED", errorCode(call(main, "RoomCapture", "openSavedSession", host.with("sessionId", sessionId))))

        val readError = send(main, "RoomCapture", "startCaptureSession", host.with("room", room).with("resume", false))
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        // A cancelled result carrying the capture_read_error extra is reported as
        // CAPTURE_READ_FAILED, not NO_SESSION.
        shadowOf(main).receiveResult(
            shadowOf(main).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED,
            Intent().putExtra("capture_read_error", true).putExtra("session_id", sessionId),
        )
        assertEquals("CAPTURE_READ_FAILED", errorCode(answer(main, readError)))
    }

    /**
     * Directory of a saved session, used to reach and corrupt its manifest.
     */
    private fun left(sessionId: String) = com.bravalor.capture.domain.CaptureSession.sessionDir(main, sessionId)
}
