package pro.jaltatia.pogodex.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc

/**
 * Reconnaissance de l'interface par *template matching* OpenCV.
 */
object Vision {
    private lateinit var appContext: Context
    private val templates = mutableMapOf<String, Mat>()
    private val maskTemplates = mutableMapOf<ColorMask, Mat>()

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }

    private fun assetBitmap(name: String): Bitmap =
        appContext.assets.open("templates/$name.png").use { BitmapFactory.decodeStream(it) }

    /** Template en niveaux de gris, chargé et mis en cache. [name] = nom de fichier
     *  sans extension. */
    fun template(name: String): Mat {
        // Cached mats are shared and never released here, so callers must not release the returned
        // Mat.
        templates[name]?.let { return it }
        val bmp = assetBitmap(name)
        val rgba = Mat(); Utils.bitmapToMat(bmp, rgba)
        val gray = Mat(); Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
        rgba.release()
        templates[name] = gray
        return gray
    }

    /** Masque binaire CV_32F généré depuis le template couleur selon le critère donné,
     *  mis en cache. */
    private fun maskTemplate(kind: ColorMask): Mat {
        maskTemplates[kind]?.let { return it }
        val name = kind.name.lowercase()
        val bmp = assetBitmap(name)
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val m = maskOf(px, bmp.width, 0, 0, bmp.width, bmp.height, kind)
        maskTemplates[kind] = m
        return m
    }

    /** Masque binaire (CV_32F 0/1) des pixels ARGB correspondant à [kind] dans une zone
     *  donnée (en coordonnées pixel de l'image). */
    private fun maskOf(px: IntArray, stride: Int, x0: Int, y0: Int, w: Int, h: Int, kind: ColorMask): Mat {
        val data = FloatArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val p = px[(y0 + y) * stride + (x0 + x)]
                // Red, green and blue come from bits 16–23, 8–15 and 0–7 of the ARGB pixel. Alpha
                // is ignored.
                if (kind.test((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)) data[y * w + x] = 1f
            }
        }
        val m = Mat(h, w, CvType.CV_32F)
        m.put(0, 0, data)
        return m
    }

    private fun clip(f: Frame, x0: Int, y0: Int, x1: Int, y1: Int): Rect? {
        val xa = x0.coerceIn(0, f.width); val ya = y0.coerceIn(0, f.height)
        val xb = x1.coerceIn(0, f.width); val yb = y1.coerceIn(0, f.height)
        // Coordinates are clamped to the frame first, so a zone that lies outside the frame, or is
        // 2 pixels or less on a side, gives null.
        if (xb - xa <= 2 || yb - ya <= 2) return null
        return Rect(xa, ya, xb - xa, yb - ya)
    }

    private fun bestScore(zone: Mat, tpl: Mat): Double {
        if (zone.rows() < tpl.rows() || zone.cols() < tpl.cols()) return 0.0
        val res = Mat()
        Imgproc.matchTemplate(zone, tpl, res, Imgproc.TM_CCOEFF_NORMED)
        val s = Core.minMaxLoc(res).maxVal
        res.release()
        // A uniform zone or template can make the normalized score NaN. It is reported as 0, the
        // same as no match.
        return if (s.isNaN()) 0.0 else s
    }

    /** Score max de l'icône templates/[name].png dans la zone donnée, sur le
     *  gris de la trame. */
    fun iconScore(f: Frame, name: String, x0: Int, y0: Int, x1: Int, y1: Int): Double {
        val r = clip(f, x0, y0, x1, y1) ?: return 0.0
        val zone = f.gray.submat(r)
        return bestScore(zone, template(name))
    }

    /** Score max d'un masque de couleur dans la zone donnée — même principe que
     *  [iconScore] (template matching normalisé). */
    fun colorScore(f: Frame, kind: ColorMask, x0: Int, y0: Int, x1: Int, y1: Int): Double {
        val r = clip(f, x0, y0, x1, y1) ?: return 0.0
        // The zone mask uses the same ColorMask test as the template mask. Both are 0/1 CV_32F
        // images, so they can be matched.
        val zone = maskOf(f.pixels, f.width, r.x, r.y, r.width, r.height, kind)
        val s = bestScore(zone, maskTemplate(kind))
        zone.release()
        return s
    }

    /** Écart-type des luminances de la zone (~0 = uniforme). */
    fun std(f: Frame, x0: Int, y0: Int, x1: Int, y1: Int): Double {
        val r = clip(f, x0, y0, x1, y1) ?: return 0.0
        val m = MatOfDouble(); val s = MatOfDouble(); val zone = f.gray.submat(r)
        Core.meanStdDev(zone, m, s)
        return s.toArray()[0].also { m.release(); s.release(); zone.release() }
    }

    /** Nombre de pixels sombres (sous le seuil [thr]) dans la zone. */
    fun darkCount(f: Frame, x0: Int, y0: Int, x1: Int, y1: Int, thr: Int = 130): Int {
        val r = clip(f, x0, y0, x1, y1) ?: return 0
        val bin = Mat()
        // THRESH_BINARY_INV sets pixels at or below thr to 255, so a luminance equal to thr counts
        // as dark.
        Imgproc.threshold(f.gray.submat(r), bin, thr.toDouble(), 255.0, Imgproc.THRESH_BINARY_INV)
        val n = Core.countNonZero(bin)
        bin.release()
        return n
    }

    /** Différence moyenne de luminance entre deux trames sur une bande horizontale. */
    fun meanDiff(a: Frame, b: Frame, y0: Int, y1: Int, x0: Int = 0, x1: Int = a.width): Double {
        // Only the size of a is used for clipping, so b must be at least as large.
        val r = clip(a, x0, y0, x1, y1) ?: return 0.0
        val d = Mat()
        Core.absdiff(a.gray.submat(r), b.gray.submat(r), d)
        val v = Core.mean(d).`val`[0]
        d.release()
        return v
    }

    /**
     * Cherche de combien de pixels la vue a défilé entre [prev] et [cur] : le décalage y
     * maximisant la corrélation normalisée d'une bande d'ancrage de [cur] dans [prev].
     * Essaie plusieurs bandes d'ancrage (à partir de [top]) et ignore les zones uniformes.
     * @return le couple (décalage en pixels, score de corrélation, -1 si aucun).
     */
    fun shift(prev: Frame, cur: Frame, top: Int, bottom: Int, band: Int = 300): Pair<Int, Double> {
        // A score of -1.0 means no band was usable: every band was uniform or ran past bottom.
        var best = Pair(0, -1.0)
        val starts = listOf(top, top + band, top + band * 2)
        for (start in starts) {
            // Bands start at top, top + band and top + 2 * band. With top 0, bottom 700 and band
            // 300, only 0 and 300 are tried, because 600 + 300 > 700.
            if (start + band > bottom) break
            // zone d'ancrage limitée aux 7/10 gauches de la largeur
            if (std(cur, 0, start, cur.width * 7 / 10, start + band) < 8.0) continue // zone uniforme : corrélation sans signification
            val anchor = cur.gray.submat(Rect(0, start, cur.width * 7 / 10, band))
            // The search area starts at the anchor's own y and runs to bottom, so maxLoc.y is how
            // far below start the band of cur appears in prev. Only content that moved up can be
            // found; 40 means it moved up 40 pixels.
            val hay = prev.gray.submat(Rect(0, start, prev.width * 7 / 10, bottom - start))
            val res = Mat()
            Imgproc.matchTemplate(hay, anchor, res, Imgproc.TM_CCOEFF_NORMED)
            val mm = Core.minMaxLoc(res)
            res.release(); hay.release(); anchor.release()
            if (mm.maxVal > best.second) best = Pair(mm.maxLoc.y.toInt(), mm.maxVal)
        }
        return best
    }

    /** Différence absolue moyenne entre deux vignettes. */
    fun absDiffMean(a: IntArray, b: IntArray): Double {
        var s = 0L
        // a and b must have the same length. An empty a gives 0.0 / 0, which is NaN.
        for (i in a.indices) s += kotlin.math.abs(a[i] - b[i])
        return s.toDouble() / a.size
    }
}
