package com.bravalor.capture.domain

import java.nio.ByteBuffer
import kotlin.math.max

/** Frame quality gate: sharpness (variance of Laplacian), exposure clipping, and a
 * perceptual hash for near-duplicate dedup. All operate on the Y (luma) plane. */
object FrameQuality {

    data class QualityResult(
        val sharpnessScore: Double,
        val isBlurry: Boolean,
        val overexposedFraction: Double,
        val underexposedFraction: Double,
        val isBadExposure: Boolean,
        val perceptualHash: Long,
    ) {
        /**
         * On a tie the frame counts as too dark rather than too bright.
         */
        val isTooDark: Boolean get() = isBadExposure && underexposedFraction >= overexposedFraction
    }

    fun evaluate(
        luma: ByteArray,
        width: Int,
        height: Int,
        t: CaptureThresholds = CaptureThresholds.DEFAULT,
    ): QualityResult {
        val sharp = laplacianVariance(luma, width, height)
        var overexposed = 0
        var underexposed = 0
        // A luma buffer shorter than width·height is scanned only as far as it goes.
        val area = minOf(luma.size, width * height)
        for (i in 0 until area) {
            // Bytes are signed; masking gives 0..255.
            val v = luma[i].toInt() and 0xFF
            if (v >= t.overexposedLuma) overexposed++
            if (v <= t.underexposedLuma) underexposed++
        }
        // Keeps an empty frame at 0 instead of dividing by zero.
        val denom = max(1, area)
        val overFraction = overexposed.toDouble() / denom
        val underFraction = underexposed.toDouble() / denom
        return QualityResult(
            sharpnessScore = sharp,
            isBlurry = sharp < t.blurVariance,
            overexposedFraction = overFraction,
            underexposedFraction = underFraction,
            isBadExposure = overFraction > t.badExposureFraction || underFraction > t.badExposureFraction,
            perceptualHash = dHash(luma, width, height),
        )
    }

    /**
     * Copy a possibly row-padded image plane into a tight (width * height)
     * ByteArray. A tightly packed plane is copied in one bulk read; otherwise
     * pixels are copied one by one, skipping any index beyond the buffer limit.
     * The buffer position is left unchanged.
     */
    fun packPlane(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
    ): ByteArray {
        val out = ByteArray(width * height)
        val base = buffer.position()
        // A relative bulk get advances the position, so it is restored. A short buffer leaves
        // trailing zeros.
        if (pixelStride == 1 && rowStride == width) {
            buffer.get(out, 0, minOf(out.size, buffer.remaining()))
            buffer.position(base)
            return out
        }
        for (row in 0 until height) {
            val rowStart = base + row * rowStride
            for (col in 0 until width) {
                val idx = rowStart + col * pixelStride
                // Absolute gets leave the position alone; pixels past the limit stay 0.
                if (idx < buffer.limit()) out[row * width + col] = buffer.get(idx)
            }
        }
        return out
    }

    /** Variance of the 4-neighbor Laplacian — higher means sharper. Single pass,
     * no per-pixel allocation. */
    fun laplacianVariance(luma: ByteArray, width: Int, height: Int): Double {
        // Too small or short input scores 0.0.
        if (width < 3 || height < 3 || luma.size < width * height) return 0.0
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        // Border pixels are skipped, so n = (width-2)·(height-2).
        for (y in 1 until height - 1) {
            val row = y * width
            val rowUp = row - width
            val rowDown = row + width
            for (x in 1 until width - 1) {
                val c = luma[row + x].toInt() and 0xFF
                val up = luma[rowUp + x].toInt() and 0xFF
                val down = luma[rowDown + x].toInt() and 0xFF
                val left = luma[row + x - 1].toInt() and 0xFF
                val right = luma[row + x + 1].toInt() and 0xFF
                val lap = (up + down + left + right - 4 * c).toDouble()
                sum += lap
                sumSq += lap * lap
                n++
            }
        }
        if (n == 0) return 0.0
        val mean = sum / n
        // Population variance computed as E[x²] − mean².
        return (sumSq / n) - (mean * mean)
    }

    /** Difference hash (dHash): 8x9 grayscale grid, each bit = "is pixel brighter
     * than its right-hand neighbor". */
    fun dHash(luma: ByteArray, width: Int, height: Int): Long {
        // Degenerate input hashes to 0, so any two such frames match.
        if (width < 2 || height < 1 || luma.size < width * height) return 0L
        val hw = 9
        val hh = 8
        val cell = DoubleArray(hw * hh)
        for (y in 0 until hh) {
            // Nearest-pixel sampling. Example: height 480, y = 7 samples row 420.
            val sy = (y * height / hh).coerceIn(0, height - 1)
            for (x in 0 until hw) {
                val sx = (x * width / hw).coerceIn(0, width - 1)
                cell[y * hw + x] = (luma[sy * width + sx].toInt() and 0xFF).toDouble()
            }
        }
        var hash = 0L
        var bit = 0
        for (y in 0 until hh) {
            for (x in 0 until hw - 1) {
                // There are 8 comparisons in each of 8 rows, so exactly 64 bits fill the Long. Bit
                // 0 is the top-left pair.
                if (cell[y * hw + x] > cell[y * hw + x + 1]) hash = hash or (1L shl bit)
                bit++
            }
        }
        return hash
    }

    /**
     * Differing bits, 0..64; lower means more alike.
     */
    fun hammingDistance(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)
}
