/*
 * Checks the domain rules without a device, each test on one rule family: room JSON parsing, extra
 * waypoints, frame quality, JPEG headers, frame geometry, orientation, re-aim and thresholds, the
 * capture result and manifest loading. Inputs are built inline as JSON text or byte arrays, and
 * expected values are worked out by hand from those inputs, so a changed constant shows up as a
 * failing number. Several tests share the 3 m square outline, the optics fragment and the legacy
 * test rectangle route.
 */
package com.bravalor.capture.domain

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    /**
     * A JSON fragment, not an object: a 3000 mm square A(0,0), B(3000,0), C(3000,3000), D(0,3000),
     * spliced into room objects below.
     */
    private val square = """"vertices":[{"id":"A","xMm":0,"yMm":0},{"id":"B","xMm":3000,"yMm":0},{"id":"C","xMm":3000,"yMm":3000},{"id":"D","xMm":0,"yMm":3000}]"""

    @Test
    fun `room JSON is read as a list, nested rooms or one room, with checked vertices`() {
        // Rooms without an id are named room-1, room-2 by position in the list.
        assertEquals(listOf("room-1", "room-2"), RoomPlan.parseAll("[{$square},{$square}]", "s").map { it.roomId })
        assertEquals(listOf("x"), RoomPlan.parseAll("""{"rooms":[{"id":"x",$square}]}""", "s").map { it.roomId })
        // A top-level roomId with its own measurement wins over a nested rooms list, and heightMm
        // is read from the measurement.
        val own = RoomPlan.parseAll("""{"roomId":"own","measurement":{$square,"heightMm":2600},"rooms":[{"id":"x"}]}""", "s").single()
        assertEquals("own", own.roomId)
        assertEquals(2600, own.heightMm)
        assertThrows(IllegalArgumentException::class.java) {
            // A duplicate vertex id is rejected, and so is the vertex with no id after it.
            RoomPlan.parseAll("""{"vertices":[{"id":"A","xMm":0,"yMm":0},{"id":"A","xMm":1,"yMm":0},{"xMm":1,"yMm":1}]}""", "s")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Two vertices are not enough for an outline, so parsing throws.
            RoomPlan.parseAll("""{"vertices":[{"xMm":0,"yMm":0},{"xMm":1000,"yMm":0}]}""", "s")
        }
    }

    @Test
    fun `openings are stored from the start vertex and zones copy bound vertices`() {
        val room = RoomPlan.parseAll(
            """{$square,"openings":[
              {"fromVertexId":"A","toVertexId":"B","widthMm":900,"heightMm":2000,"centered":true,"offsetMm":5},
              {"fromVertexId":"A","toVertexId":"B","widthMm":900,"heightMm":2000,"offsetMm":200,"offsetFromVertexId":"B"},
              {"fromVertexId":"A","toVertexId":"B","widthMm":900,"heightMm":2000,"offsetMm":200}],
              "ceilingZones":[{"heightMm":2500,"boundary":[{"vertexId":"C"},{"xMm":1,"yMm":2},{"xMm":3,"yMm":4}]}]}""",
            "s",
        ).single()
        // Wall A–B is 3000 mm. A centered 900 mm opening starts at (3000−900)/2 = 1050, its
        // offsetMm of 5 ignored; 200 mm from B gives 3000−200−900 = 1900; a plain offset counts
        // from A, so 200.
        assertEquals(listOf(1050.0, 1900.0, 200.0), room.openings.map { it.offsetFromStartMm })
        // Openings without an id are numbered o1, o2, o3 in order.
        assertEquals(listOf("o1", "o2", "o3"), room.openings.map { it.id })
        val zone = room.ceilingZones.single()
        // A boundary point naming vertex C takes C's coordinates, 3000 by 3000.
        assertEquals(ZonePoint("C", "C", 3000.0, 3000.0, "C"), zone.boundary[0])
        // An unnamed boundary point gets an id from its zone and position: second point of zone 1
        // is z1p2.
        assertEquals("z1p2", zone.boundary[1].id)
        assertThrows(IllegalArgumentException::class.java) {
            // A boundary point naming an unknown vertex is rejected.
            RoomPlan.parseAll("""{$square,"ceilingZones":[{"heightMm":1,"boundary":[{"vertexId":"Q"}]}]}""", "s")
        }
    }

    @Test
    fun `extra waypoints get free ids and attach to the root of their parent`() {
        val base = RouteTemplate.legacyTestRectangle()
        // withExtra returns the new route and the added waypoint; the first extra is optional and
        // leaves the required count unchanged.
        val (one, first) = base.withExtra("трещина")
        assertEquals("extra:1", first.id)
        assertFalse(first.required)
        assertEquals(base.requiredCount, one.requiredCount)
        // The base route is not changed: its size still equals a freshly built rectangle.
        assertEquals(base.waypoints.size, RouteTemplate.legacyTestRectangle().waypoints.size)

        val taken = one.copy(waypoints = one.waypoints + first.copy(id = "extra:3"))
        // With extra:1 and extra:3 taken, the next id is extra:4, one past the highest number, not
        // the free extra:2.
        assertEquals("extra:4", taken.withExtra("r").second.id)

        val wall = base.waypoints.first { it.id == "ceiling_AB" }
        val (two, child) = base.withExtra("стык", wall)
        // An extra on a wall waypoint points back to it and copies its wall vertices.
        assertEquals(wall.id, child.target.relatedWaypointId)
        assertEquals(listOf("A", "B"), child.target.wallVertexIds)
        // An extra made from another extra still links to the original wall, and its label counts
        // it as the second one.
        val grandchild = two.withExtra("ещё", child).second
        assertEquals(wall.id, grandchild.target.relatedWaypointId)
        assertEquals("Доп. 2: ${wall.label}", grandchild.label)
    }

    @Test
    fun `frame quality tells sharp from blurry, bad exposure and near duplicates`() {
        val w = 64
        val h = 48
        val flat = ByteArray(w * h) { 100 }
        // 4×4 pixel blocks alternate between luma 20 and 200 (stored as a signed byte), giving
        // sharp edges and a mid-range exposure.
        val checker = ByteArray(w * h) { i -> if ((i % w / 4 + i / w / 4) % 2 == 0) 20 else 200.toByte() }
        // A flat gray frame has no edges, so it is blurry.
        assertTrue(FrameQuality.evaluate(flat, w, h).isBlurry)
        val sharp = FrameQuality.evaluate(checker, w, h)
        assertFalse(sharp.isBlurry)
        assertFalse(sharp.isBadExposure)
        // An all-zero frame counts as bad exposure and as too dark.
        val dark = FrameQuality.evaluate(ByteArray(w * h), w, h)
        assertTrue(dark.isBadExposure && dark.isTooDark)
        // Identical content hashes identically, distance 0.
        assertEquals(0, FrameQuality.hammingDistance(sharp.perceptualHash, FrameQuality.evaluate(checker.copyOf(), w, h).perceptualHash))
        // The flat frame's hash differs from the checkerboard's by more than 6 bits.
        assertTrue(FrameQuality.hammingDistance(sharp.perceptualHash, FrameQuality.dHash(flat, w, h)) > 6)

        // A padded plane (row stride 4, pixel stride 2) is packed tight; the position is kept.
        val plane = java.nio.ByteBuffer.wrap(byteArrayOf(1, 0, 2, 0, 3, 0, 4, 0))
        // Width 2, height 2, row stride 4, pixel stride 2: row 0 reads bytes 0 and 2, row 1 reads
        // bytes 4 and 6, dropping the padding zeros.
        assertTrue(byteArrayOf(1, 2, 3, 4).contentEquals(FrameQuality.packPlane(plane, 2, 2, 4, 2)))
        assertEquals(0, plane.position())
    }

    /**
     * Wraps segments between the JPEG start (FF D8) and end (FF D9) markers.
     */
    private fun jpeg(vararg segments: ByteArray): ByteArray =
        byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + segments.fold(ByteArray(0)) { a, b -> a + b } + byteArrayOf(0xFF.toByte(), 0xD9.toByte())

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /**
     * Builds an APP1 segment: "Exif" and two zero bytes, a TIFF header in Intel (II) or Motorola
     * (MM) order with magic 42 and first IFD at offset 8, then one SHORT entry with tag 0x0112
     * holding the orientation. The segment length counts its own two bytes.
     */
    private fun exif(little: Boolean, orientation: Int): ByteArray {
        fun u16(v: Int) = if (little) bytes(v and 0xFF, v shr 8) else bytes(v shr 8, v and 0xFF)
        val tiff = (if (little) bytes(0x49, 0x49) else bytes(0x4D, 0x4D)) + u16(42) +
            (if (little) bytes(8, 0, 0, 0) else bytes(0, 0, 0, 8)) +
            u16(1) + u16(0x0112) + u16(3) + (if (little) bytes(1, 0, 0, 0) else bytes(0, 0, 0, 1)) + u16(orientation) + u16(0)
        val payload = "Exif".toByteArray() + bytes(0, 0) + tiff
        return bytes(0xFF, 0xE1) + bytes((payload.size + 2) shr 8, (payload.size + 2) and 0xFF) + payload
    }

    @Test
    fun `JPEG size comes from the SOF marker and orientation from EXIF in either byte order`() {
        val app0 = bytes(0xFF, 0xE0, 0, 4, 1, 2)
        val dht = bytes(0xFF, 0xC4, 0, 4, 0, 0)
        // SOF0 with length 11, precision 8, height 0x0BB8 = 3000 and width 0x0FA0 = 4000, so
        // readSize gives 4000 by 3000.
        val sof = bytes(0xFF, 0xC0, 0, 11, 8, 0x0B, 0xB8, 0x0F, 0xA0, 1, 1, 0x11, 0)
        assertEquals(JpegInfo.Size(4000, 3000), JpegInfo.readSize(jpeg(app0, dht, sof)))
        // A start-of-scan marker ahead of the SOF makes readSize return null.
        assertNull(JpegInfo.readSize(jpeg(app0, bytes(0xFF, 0xDA, 0, 2), sof)))
        assertEquals(6, JpegInfo.readExifOrientation(jpeg(exif(true, 6), sof)))
        assertEquals(8, JpegInfo.readExifOrientation(jpeg(app0, exif(false, 8), sof)))
        // With no APP1 segment there is no orientation.
        assertNull(JpegInfo.readExifOrientation(jpeg(sof)))
        // EXIF orientation 5 maps to a 270° turn with a mirror.
        assertEquals(JpegInfo.OrientationTransform(270, true), JpegInfo.transformFor(5))
    }

    private fun transform(json: String) = FrameTransform.fromJson(JSONObject(json))!!
    /**
     * Pixel pitch is 6.4/4000 = 0.0016 mm across and 5.4/3000 = 0.0018 mm down, so the full-size
     * focal lengths are 3000 px and about 2666.7 px.
     */
    private val optics = """"focalLengthMm":4.8,"pixelArrayWidth":4000,"pixelArrayHeight":3000,"physicalSensorWidthMm":6.4,"physicalSensorHeightMm":5.4"""

    @Test
    fun `frame geometry scales focal lengths to the saved file and swaps axes on a quarter turn`() {
        val plain = transform("""{$optics,"sourceJpegWidth":4000,"sourceJpegHeight":3000,"savedWidth":2000,"savedHeight":1500}""").derived!!
        // Saved at half width, so fx is 3000/2 = 1500, fy is 4.8/0.0018/2, and cx is half the
        // saved width.
        assertEquals(1500.0, plain.fxPx, 1e-3)
        assertEquals(4.8 / 0.0018 / 2, plain.fyPx, 1e-3)
        assertEquals(1000.0, plain.cxPx, 0.0)
        // Horizontal field of view is 2·atan(2000/(2·1500)).
        assertEquals(Math.toDegrees(2 * Math.atan(2000.0 / 3000)), plain.fovXDeg, 1e-5)
        assertFalse(plain.digitalZoom)

        val turned = transform("""{$optics,"sourceJpegWidth":4000,"sourceJpegHeight":3000,"appliedRotationCwDeg":90,"savedWidth":1500,"savedHeight":2000}""").derived!!
        // A 90° turn swaps the two focal lengths.
        assertEquals(plain.fyPx, turned.fxPx, 1e-6)
        assertEquals(plain.fxPx, turned.fyPx, 1e-6)

        val zoomed = transform("""{$optics,"sourceJpegWidth":4000,"sourceJpegHeight":3000,"savedWidth":2000,"savedHeight":1500,"cropRegion":[1000,750,3000,2250]}""").derived!!
        assertTrue(zoomed.digitalZoom)
        // A crop 2000 px wide out of 4000 is a 2× digital zoom, so fx doubles.
        assertEquals(2 * plain.fxPx, zoomed.fxPx, 1e-6)
        // Without optics nothing can be derived, so derived is null.
        assertNull(transform("""{"sourceJpegWidth":4000}""").derived)
    }

    @Test
    fun `orientation snaps roll to quarter turns and reads elevation from gravity`() {
        // Exactly 45° stays at 0 and 46° rounds to 90; −170° snaps to 180.
        assertEquals(listOf(0, 90, 90, 180, -90, 180), listOf(45f, 46f, 135f, 136f, -46f, -170f).map { OrientationMath.quarterTurn(it) })
        // −170° is 10° from the nearest quarter turn.
        assertEquals(10f, OrientationMath.rollDeviationDeg(-170f), 1e-4f)
        // Gravity along +y gives elevation 0; along −z gives 90 with roll 0; along +x gives roll
        // 90.
        assertEquals(0f, OrientationMath.fromGravity(0f, 9.81f, 0f)!!.elevationDeg, 1e-4f)
        assertEquals(90f, OrientationMath.fromGravity(0f, 0f, -9.81f)!!.elevationDeg, 1e-4f)
        assertEquals(0f, OrientationMath.fromGravity(0f, 0f, -9.81f)!!.horizonRollDeg, 0f)
        assertEquals(90f, OrientationMath.fromGravity(9.81f, 0f, 0f)!!.horizonRollDeg, 1e-4f)
        // A zero gravity vector yields no orientation.
        assertNull(OrientationMath.fromGravity(0f, 0f, 0f))
        // Identity against a 90° turn about z gives 90°.
        assertEquals(90f, OrientationMath.quatAngleDeg(floatArrayOf(0f, 0f, 0f, 1f), floatArrayOf(0f, 0f, 0.70710677f, 0.70710677f)), 1e-3f)
    }

    @Test
    fun `re-aim passes on rotation, motion or a changed scene, each at its threshold`() {
        val t = CaptureThresholds.DEFAULT
        // Each of rotation, motion time and scene change passes on its own, exactly at its
        // threshold.
        assertTrue(ReaimGate.passed(t, t.reaimRotationDeg, 0, null))
        assertTrue(ReaimGate.passed(t, 0f, t.reaimMotionMs, 0))
        assertTrue(ReaimGate.passed(t, 0f, 0, t.reaimSceneHamming))
        // All three one unit below their thresholds fail.
        assertFalse(ReaimGate.passed(t, t.reaimRotationDeg - 1, t.reaimMotionMs - 1, t.reaimSceneHamming - 1))
    }

    @Test
    fun `thresholds read from JSON override only what they name`() {
        // A null JSON returns the DEFAULT instance itself, not a copy.
        assertSame(CaptureThresholds.DEFAULT, CaptureThresholds.fromJson(null))
        // blurVariance 30 overrides; duplicateHamming 6.9 is cut to 6; the non-numeric armDelayMs
        // keeps the default.
        val t = CaptureThresholds.fromJson(JSONObject("""{"blurVariance":30,"duplicateHamming":6.9,"armDelayMs":"soon"}"""))
        assertEquals(30.0, t.blurVariance, 0.0)
        assertEquals(6, t.duplicateHamming)
        assertEquals(CaptureThresholds.DEFAULT.armDelayMs, t.armDelayMs)
        // toJson and fromJson round-trip to an equal value.
        assertEquals(t, CaptureThresholds.fromJson(t.toJson()))
        // isLowLight is true for 2500 with 28_000_000, and false once the second value is null.
        assertTrue(t.isLowLight(2500, 28_000_000) && !t.isLowLight(2500, null))
    }

    /**
     * A minimal frame JSON with attempt used as the timestamp; by default it carries the intended
     * target of the matching rectangle waypoint.
     */
    private fun frame(wp: String, attempt: Int, manual: Boolean = true, transform: String? = null, target: Boolean = true) =
        JSONObject("""{"waypointId":"$wp","attempt":$attempt,"fileName":"${wp}_$attempt.jpg","capturedAtEpochMs":$attempt,
            "sharpnessScore":50,"overexposedFraction":0,"underexposedFraction":0,"perceptualHash":1,"capturedManually":$manual}""").apply {
            transform?.let { put("transform", JSONObject(it)) }
            if (target) put("intendedTarget", IntendedTarget.of(RouteTemplate.legacyTestRectangle().waypoints.first { it.id == wp }).toJson())
        }

    /**
     * A schema 3, unfinished manifest on the legacy rectangle route.
     */
    private fun manifest(vararg frames: JSONObject) = JSONObject()
        .put("schemaVersion", 3).put("sessionId", "s1").put("finished", false)
        .put("route", RouteTemplate.legacyTestRectangle().toJson())
        .put("frames", JSONArray(frames.toList()))

    @Test
    fun `the result lists frames in route order with summary counts, and leaves intrinsics out of mirrored files`() {
        // Carries the optics of the geometry test with sensitivity 3200 and exposure 40000000, and
        // marks its frames as low light.
        val dark = """{$optics,"sourceJpegWidth":4000,"sourceJpegHeight":3000,"savedWidth":2000,"savedHeight":1500,"savedFileWidth":2000,"savedFileHeight":1500,"sensitivityIso":3200,"exposureTimeNs":40000000}"""
        // Same transform with a horizontal mirror added.
        val mirrored = dark.replace("\"savedWidth\"", "\"appliedMirrorHorizontal\":true,\"savedWidth\"")
        val m = manifest(frame("ceiling_AB", 1), frame("corner_B", 2, manual = false, transform = dark), frame("corner_B", 1, transform = mirrored))
            .put("host", HostRef("E", "R").toJson())
        val result = RoomCaptureResult.build(m, File("/s"), "cancelled")
        // Attachment 0 is skipped; the rest are photos.
        val photos = (1 until result.getJSONArray("attachments").length()).map { result.getJSONArray("attachments").getJSONObject(it) }
        // Photos follow route order, corner_B before ceiling_AB, and within a waypoint by attempt,
        // not by the input order.
        assertEquals(listOf("corner_B_1.jpg", "corner_B_2.jpg", "ceiling_AB_1.jpg"), photos.map { it.getString("fileName") })
        // The mirrored photo has no fx; the unmirrored one has fx 1500.
        assertFalse(photos[0].getJSONObject("camera").has("fx"))
        assertEquals(1500.0, photos[1].getJSONObject("camera").getDouble("fx"), 1e-3)
        assertTrue(photos[1].getBoolean("lowLight"))
        val summary = result.getJSONObject("summary")
        // The rectangle has 8 required waypoints; two distinct ones have frames, so requiredDone
        // is 2 although three frames exist.
        assertEquals(8, summary.getInt("requiredTotal"))
        assertEquals(2, summary.getInt("requiredDone"))
        // Two of the three frames are manual, and both transformed frames count as low light.
        assertEquals(2, summary.getInt("manualFrames"))
        assertEquals(2, summary.getInt("lowLightFrames"))
        assertEquals(0, summary.getInt("extraFrames"))
        assertEquals("E", result.getString("estimateId"))
        assertEquals("cancelled", result.getString("status"))
    }

    @Test
    fun `manifests must hold frames and, from schema 3, a route, and frames get a reconstructed target`() {
        // frames must be an array.
        assertThrows(IllegalArgumentException::class.java) { CaptureSession.parseManifest(manifest().put("frames", "x")) }
        // A schema 3 manifest must carry a route, and the route must have waypoints.
        assertThrows(IllegalArgumentException::class.java) { CaptureSession.parseManifest(manifest().apply { remove("route") }) }
        assertThrows(IllegalArgumentException::class.java) {
            CaptureSession.parseManifest(manifest().put("route", JSONObject().put("waypoints", JSONArray())))
        }
        // Schema 2 without a route loads on a version 1 route, with targets rebuilt from waypoint
        // ids.
        val old = CaptureSession.parseManifest(
            manifest(frame("corner_A", 1, target = false), frame("gone", 1, target = false)).put("schemaVersion", 2).apply { remove("route") },
        )
        assertEquals(1, old.route.templateVersion)
        assertTrue(old.frames[0].intendedTarget!!.reconstructed)
        assertEquals("A", old.frames[0].intendedTarget!!.target.standAtVertexId)
        // A frame whose waypoint is not on the route gets no target.
        assertNull(old.frames[1].intendedTarget)
    }

    @Test
    fun `old waypoints keep their targetRef on a target of their own type`() {
        // A legacy WALL waypoint maps to a wall target keeping targetRef as legacy, uses it as its
        // label, aims as WALL, and survives a JSON round trip.
        val wp = Waypoint.fromJson(JSONObject("""{"id":"w1","type":"WALL","targetRef":"A-B"}"""))
        assertEquals("wall", wp.target.kind)
        assertEquals("A-B", wp.target.legacy)
        assertEquals("A-B", wp.label)
        assertEquals(CameraAim.WALL, wp.aim)
        assertEquals(wp, Waypoint.fromJson(wp.toJson()))
    }
}
