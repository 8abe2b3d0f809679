package pro.jaltatia.pogodex.scan.routine

import android.graphics.Bitmap
import android.graphics.RectF
import kotlin.math.abs

/** Comparaison grossière d'écrans : miniature en niveaux de gris, écart moyen par case (0 = identique, 1 = opposé). */
object ScreenMatch {
    const val COLS = 27
    const val ROWS = 60

    /** Luminance moyenne (0..1) de chaque case d'une grille [COLS]×[ROWS] posée sur l'image. */
    fun thumb(bmp: Bitmap): FloatArray {
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val out = FloatArray(COLS * ROWS)
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val x0 = c * w / COLS; val x1 = maxOf(x0 + 1, (c + 1) * w / COLS)
            val y0 = r * h / ROWS; val y1 = maxOf(y0 + 1, (r + 1) * h / ROWS)
            var sum = 0f
            var n = 0
            for (y in y0 until minOf(y1, h) step 2) for (x in x0 until minOf(x1, w) step 2) {
                val p = px[y * w + x]
                sum += (0.299f * (p shr 16 and 0xFF) + 0.587f * (p shr 8 and 0xFF) + 0.114f * (p and 0xFF)) / 255f
                n++
            }
            out[r * COLS + c] = if (n == 0) 0f else sum / n
        }
        return out
    }

    /** Écart moyen entre deux miniatures, hors des cases dont le centre tombe dans une zone [ignore]. */
    fun diff(a: FloatArray, ref: FloatArray, ignore: List<RectF>): Float {
        var sum = 0f
        var n = 0
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val cx = (c + 0.5f) / COLS
            val cy = (r + 0.5f) / ROWS
            if (ignore.any { cx >= it.left && cx < it.right && cy >= it.top && cy < it.bottom }) continue
            sum += abs(a[r * COLS + c] - ref[r * COLS + c])
            n++
        }
        return if (n == 0) 0f else sum / n
    }
}
