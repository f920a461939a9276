/*
 * Exercises capture sessions on Robolectric's app storage. It covers the search for missing
 * waypoints, attempt numbering and file names, session-id checks, finding the unfinished session
 * of a host, and the archive's listing and reading. Each test starts a fresh session on the legacy
 * test rectangle route with a real device report. Frames are added through a helper that writes a
 * small JPEG and builds the frame record from the saved attempt and file name.
 */
package com.bravalor.capture.domain

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Session directories, manifests and the archive on the app's storage. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val report = DeviceCapabilityReport.collect(context)
    private val host = HostRef("E", "R")
    /**
     * This is a blank 40×30 bitmap compressed at quality 90 and reused for every frame. The resume
     * test reads this size back from disk.
     */
    private val jpeg = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun start(host: HostRef = this.host) =
        CaptureSession.start(context, RouteTemplate.legacyTestRectangle(), report, null, host = host)

    /**
     * addFrame hands the saved attempt and file name to the lambda. The lambda turns them into a
     * CapturedFrame through its JSON form, with time and quality fields set to 0 or 1. The result
     * is returned so tests can delete it or read its attempt.
     */
    private fun CaptureSession.add(waypointId: String) = addFrame({ saved ->
        CapturedFrame.fromJson(
            JSONObject().put("waypointId", waypointId).put("attempt", saved.attempt).put("fileName", saved.fileName)
                .put("capturedAtEpochMs", 0).put("sharpnessScore", 1).put("overexposedFraction", 0)
                .put("underexposedFraction", 0).put("perceptualHash", 0),
        )
    }, waypointId, jpeg)

    @Test
    fun `the next missing required waypoint is searched after the anchor and wraps around`() {
        val s = start()
        s.add("corner_B")
        s.add("corner_D")
        // With B and D shot, the search without an anchor gives 0 and anchor 1 gives 2. Anchor 7
        // lies past the route's end, so the search wraps to 0.
        assertEquals(0, s.nextMissingRequiredIndex())
        assertEquals(2, s.nextMissingRequiredIndex(1))
        assertEquals(0, s.nextMissingRequiredIndex(7))
        s.route.waypoints.filter { !s.isDone(it) }.forEach { s.add(it.id) }
        // Once every waypoint is done there is nothing left to find, and the result is null.
        assertNull(s.nextMissingRequiredIndex(3))
    }

    @Test
    fun `attempts keep rising when a lower attempt is deleted, and files are named from the waypoint`() {
        val s = start()
        val first = s.add("corner_A")
        s.add("corner_A")
        s.deleteFrame(first)
        // After attempts 1 and 2 and the deletion of 1, the next attempt is 3, not the freed 1.
        // The deleted frame's JPEG is gone from disk.
        assertEquals(3, s.add("corner_A").attempt)
        assertFalse(File(s.dir(), "corner_A_1.jpg").exists())
        // The colon in extra:1 becomes an underscore in the name, which follows the pattern
        // id_attempt.jpg.
        assertEquals("extra_1_1.jpg", s.add("extra:1").fileName)
        val resumed = CaptureSession.resume(context, s.sessionId)!!
        // Resuming from disk restores the frames in insertion order (2, 3, then the extra's 1)
        // together with the host.
        assertEquals(listOf(2, 3, 1), resumed.frames.map { it.attempt })
        assertEquals(host, resumed.host)
        assertEquals(JpegInfo.Size(40, 30), JpegInfo.readSize(File(s.dir(), "corner_A_3.jpg").readBytes()))
    }

    @Test
    fun `session ids must be one plain path element`() {
        // Empty, blank and dot ids and anything containing a slash are all rejected; each bad id
        // doubles as the assertion message.
        for (bad in listOf("", " ", ".", "..", "a/b", "../x")) {
            assertThrows(bad, IllegalArgumentException::class.java) { CaptureSession.sessionDir(context, bad) }
        }
    }

    @Test
    fun `the unfinished session is the newest one of the same host`() {
        val mine = start()
        val other = start(HostRef("E", "R2"))
        // The lookup is per host. A session of another host is never returned, an unknown host
        // gets null, and finishing a session removes it from consideration.
        assertEquals(mine.sessionId, CaptureSession.findUnfinished(context, host))
        assertEquals(other.sessionId, CaptureSession.findUnfinished(context, HostRef("E", "R2")))
        assertNull(CaptureSession.findUnfinished(context, HostRef("X", "R")))
        mine.finish()
        assertNull(CaptureSession.findUnfinished(context, host))
    }

    @Test
    fun `the archive lists and reads only the host's sessions inside the roots`() {
        val roots = CaptureSession.sessionRoots(context)
        val mine = start().apply { add("corner_A") }
        val other = start(HostRef("E", "X"))
        val list = CaptureArchive.list(roots, host)
        // Only the host's own session is listed, with a frame count of 1. Another host's id, a ../
        // escape and an unknown id all read as null.
        assertEquals(1, list.length())
        assertEquals(mine.sessionId, list.getJSONObject(0).getString("sessionId"))
        assertEquals(1, list.getJSONObject(0).getInt("frames"))
        assertNull(CaptureArchive.read(roots, host, other.sessionId))
        assertNull(CaptureArchive.read(roots, host, "../${mine.sessionId}"))
        assertNull(CaptureArchive.read(roots, host, "missing"))
        // A session that was never finished reads back with status cancelled.
        assertEquals("cancelled", CaptureArchive.read(roots, host, mine.sessionId)!!.getString("status"))

        // After the manifest is corrupted, read throws CaptureManifestException, while list skips
        // the session and returns an empty array.
        File(mine.dir(), "manifest.json").writeText("{ broken")
        assertThrows(CaptureManifestException::class.java) { CaptureArchive.read(roots, host, mine.sessionId) }
        assertEquals(0, CaptureArchive.list(roots, host).length())
    }
}
