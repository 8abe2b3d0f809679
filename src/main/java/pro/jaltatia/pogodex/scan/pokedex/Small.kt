package pro.jaltatia.pogodex.scan.pokedex

import android.graphics.Bitmap

import kotlin.math.abs
import kotlin.math.sqrt

/** Downscaled grayscale frame for scroll alignment and change detection. */
class Small(val w: Int, val h: Int, val g: FloatArray) {
    /** Mean absolute difference over screen rows [fromY, toY). */
    fun diff(o: Small, fromY: Int, toY: Int): Float {
        // Screen rows map to downscaled rows. b is forced above a, so the range is never empty and
        // the division never hits zero. Both frames must share w and h.
        val a = (fromY / F).coerceIn(0, h - 1)
        val b = (toY / F).coerceIn(a + 1, h)
        var sum = 0f
        for (i in a * w until b * w) sum += abs(g[i] - o.g[i])
        return sum / ((b - a) * w)
    }

    /**
     * Full-pixel vertical offset of this frame relative to [prev] (positive =
     * content moved up, i.e. scrolled down) — or null when uncertain.
     *
     * Two-stage: picks up to five textured template rows of this frame (flat
     * areas can alias to fake high-NCC matches), then NCC-matches each of them
     * over the search range in [prev]; a match must score above 0.8.
     */
    fun shiftFrom(prev: Small): Int? {
        // Downscaled row bounds lie below Geo.top and px(290) above the bottom. At 1080×2340, y0 =
        // 60 and y1 = 512.
        val y0 = Geo.top / F + 2
        val y1 = (Geo.h - Geo.px(290)) / F
        val tH = 40 // template height in rows
        // Templates start every 10 rows in the upper two fifths of the range. At 1080×2340 that is
        // rows 60 to 190.
        val textured = (y0 until (y1 - y0) * 2 / 5 + y0 - tH step 10)
            .map { it to localStd(it, tH) }
            .filter { it.second > 3f }
            .sortedByDescending { it.second }
            .take(5)

        var bestNcc = -1f
        var bestShift = 0
        for ((t, _) in textured) {
            for (py in y0..y1 - tH) {
                val ncc = crossCorrelate(prev, py, t, tH)
                if (ncc > bestNcc) { bestNcc = ncc; bestShift = py - t }
            }
        }
        // With no textured row, bestNcc stays at -1 and the result is null. The shift is counted
        // in downscaled rows, so results are multiples of F.
        return if (bestNcc > 0.8f) bestShift * F else null
    }

    private fun localStd(t: Int, tH: Int): Float {
        val xmax = w * 7 / 10 // left 70% of each row
        var sum = 0f
        var sumSq = 0f
        for (y in t until t + tH) for (x in 0 until xmax) {
            val v = g[y * w + x]; sum += v; sumSq += v * v
        }
        val n = (tH * xmax).toFloat()
        val mean = sum / n
        // Rounding can push the variance slightly below zero.
        return sqrt((sumSq / n - mean * mean).coerceAtLeast(0f))
    }

    private fun crossCorrelate(prev: Small, py: Int, t: Int, tH: Int): Float {
        val xmax = w * 7 / 10
        val n = (xmax * tH).toFloat()
        // Center then correlate: identical images score ~1.0, flat windows score 0.
        var sa = 0f; var sb = 0f
        for (dy in 0 until tH) for (x in 0 until xmax) {
            sa += prev.g[(py + dy) * w + x]; sb += g[(t + dy) * w + x]
        }
        val ma = sa / n; val mb = sb / n
        var ab = 0f; var aa = 0f; var bb = 0f
        for (dy in 0 until tH) for (x in 0 until xmax) {
            val da = prev.g[(py + dy) * w + x] - ma
            val db = g[(t + dy) * w + x] - mb
            ab += da * db; aa += da * da; bb += db * db
        }
        // Near-flat windows score 0 instead of dividing by zero.
        return if (aa < 1f || bb < 1f) 0f else ab / sqrt(aa * bb)
    }

    companion object {
        /** Downscale factor. */
        const val F = 4
        fun of(bmp: Bitmap): Small {
            val s = Bitmap.createScaledBitmap(bmp, bmp.width / F, bmp.height / F, true)
            val px = IntArray(s.width * s.height)
            s.getPixels(px, 0, s.width, 0, 0, s.width, s.height)
            val g = FloatArray(px.size) { i ->
                val c = px[i]
                (c shr 16 and 0xff) * 0.299f + (c shr 8 and 0xff) * 0.587f + (c and 0xff) * 0.114f
            }
            return Small(s.width, s.height, g)
        }
    }
}
