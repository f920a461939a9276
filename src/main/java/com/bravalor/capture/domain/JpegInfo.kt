package com.bravalor.capture.domain

/**
 * Pure JVM parser for two things: the pixel dims from the SOF marker, and the EXIF
 * Orientation tag (the camera's stated upright orientation), which together determine the
 * orientation transform. No Android dependency.
 */
object JpegInfo {

    data class Size(val width: Int, val height: Int)

    private fun u8(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF
    private fun u16be(b: ByteArray, i: Int): Int = (u8(b, i) shl 8) or u8(b, i + 1)

    /** Natural pixel dimensions from the SOF marker (not the EXIF-rotated display size). */
    fun readSize(bytes: ByteArray): Size? {
        if (bytes.size < 4 || u8(bytes, 0) != 0xFF || u8(bytes, 1) != 0xD8) return null
        var i = 2
        while (i + 3 < bytes.size) {
            if (u8(bytes, i) != 0xFF) { i++; continue }
            var m = u8(bytes, i + 1)
            // Skips runs of 0xFF fill bytes so m ends up as the real marker code.
            while (m == 0xFF && i + 2 < bytes.size) { i++; m = u8(bytes, i + 1) }
            i += 2
            // SOI, TEM and RST markers have no length field, so there is nothing to step over.
            if (m == 0xD8 || m == 0x01 || m in 0xD0..0xD7) continue
            // EOI, or SOS with entropy data after it, reached before any SOF means there is no
            // size to find.
            if (m == 0xD9 || m == 0xDA) return null
            if (i + 1 >= bytes.size) return null
            val len = u16be(bytes, i)
            // C4, C8 and CC fall in this range but are not frame headers.
            val isSof = m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC
            if (isSof && i + 6 < bytes.size) {
                // SOF payload is length(2), precision(1), height(2), width(2), so height sits at
                // i+3 and width at i+5.
                val h = u16be(bytes, i + 3)
                val w = u16be(bytes, i + 5)
                return Size(w, h)
            }
            i += len
        }
        return null
    }

    /** EXIF Orientation tag (0x0112). 1 = no rotation; 6 = rotate 90° CW; etc. Null when it is not found. */
    fun readExifOrientation(bytes: ByteArray): Int? {
        if (bytes.size < 4 || u8(bytes, 0) != 0xFF || u8(bytes, 1) != 0xD8) return null
        var i = 2
        while (i + 3 < bytes.size) {
            // Unlike readSize, fill bytes are not skipped; any non-marker byte stops the scan.
            if (u8(bytes, i) != 0xFF) return null
            val m = u8(bytes, i + 1)
            if (m == 0xD9 || m == 0xDA) return null
            val len = u16be(bytes, i + 2)
            if (m == 0xE1 && i + 4 + 14 < bytes.size) {
                val s = i + 4 // segment payload start
                if (bytes[s].toInt() == 0x45 && bytes[s + 1].toInt() == 0x78 && bytes[s + 2].toInt() == 0x69 && bytes[s + 3].toInt() == 0x66) {
                    // "Exif" plus two pad bytes precede the TIFF header, whose offsets are all
                    // relative to it.
                    val tiff = s + 6
                    val little = bytes[tiff].toInt() == 0x49 // 'I' => II (little-endian), else MM
                    fun u16(p: Int) = if (little) u8(bytes, p) or (u8(bytes, p + 1) shl 8) else u16be(bytes, p)
                    fun u32(p: Int) = if (little) u16(p) or (u16(p + 2) shl 16) else (u16be(bytes, p) shl 16) or u16be(bytes, p + 2)
                    val ifd0 = tiff + u32(tiff + 4)
                    if (ifd0 + 2 > bytes.size) return null
                    val entries = u16(ifd0)
                    for (k in 0 until entries) {
                        // Each IFD entry is 12 bytes: tag, type, count, then a value field whose
                        // first two bytes hold a SHORT.
                        val e = ifd0 + 2 + k * 12
                        if (e + 12 > bytes.size) break
                        if (u16(e) == 0x0112) return u16(e + 8) // Orientation, inline SHORT value
                    }
                    return null
                }
            }
            // len counts its own two bytes; the extra 2 covers the marker.
            i += 2 + len
        }
        return null
    }

    /**
     * Transform for an EXIF orientation: optionally mirror horizontally, then rotate by [rotateCwDeg].
     */
    data class OrientationTransform(val rotateCwDeg: Int, val mirrorHorizontal: Boolean)

    fun transformFor(exifOrientation: Int?): OrientationTransform = when (exifOrientation) {
        2 -> OrientationTransform(0, true)
        3 -> OrientationTransform(180, false)
        4 -> OrientationTransform(180, true)
        5 -> OrientationTransform(270, true)
        6 -> OrientationTransform(90, false)
        7 -> OrientationTransform(90, true)
        8 -> OrientationTransform(270, false)
        else -> OrientationTransform(0, false) // 1, unknown, or absent
    }
}
