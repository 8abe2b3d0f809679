/*
 * Recognises which in-game background sits behind a live frame and estimates whether the sprite
 * shown is shiny. load turns each background image listed in the "backgrounds" JSON into a
 * high-pass luminance signature on the same 54×34 cell grid used for frames. look reads one frame
 * into three parts: a mask of cells not hidden by interface, banner or bubble; a frame signature
 * when enough cells remain; and a side-corrected colour histogram of the sprite area. background
 * matches that signature against every loaded background, and shiny compares the sprite histogram
 * with histograms of the normal and shiny icons. background returns nothing until load has filled
 * backgrounds.
 */
package pro.jaltatia.pogodex.scan.live

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.sync.DataStore
import pro.jaltatia.pogodex.sync.ImageStore
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Décor (fond d'écran) et signal shiny propres au fil Live :
 *  - Identification du fond par corrélation croisée normalisée (NCC) d'une
 *    signature passe-haut (grille 54×34) sur les seules cellules du décor hors
 *    des masques d'interface ;
 *  - Histogramme de teinte du sprite, corrigé de celui des côtés de l'écran,
 *    comparé aux histogrammes des icônes normale et shiny pour donner un signe.
 */
class Decor(private val app: Context) {

    /**
     * Pixel coordinates are on a 1080-wide screen. dex holds every Pokédex number found in the
     * entry's link paths.
     */
    class Background(
        val id: String,
        val type: String,
        val name: String,
        val dex: Set<Int>,
        val sig: FloatArray,      // grille ROWS*COLS passe-haut de l'image du fond
    )

    /**
     * score is the best masked correlation, and margin is its lead over the second best.
     */
    data class Hit(val bg: Background, val score: Float, val margin: Float)
    /**
     * sig is null when too few cells are visible, and sprite is null when the banner or bubble
     * reaches the sprite zone. mask is the visibility grid that background uses.
     */
    class Look(val sig: FloatArray?, val mask: BooleanArray, val sprite: FloatArray?)

    /**
     * load replaces the whole list in one write, so readers see either the old list or the new
     * one, never a partial list.
     */
    @Volatile var backgrounds: List<Background> = emptyList()
        private set
    private val images = ImageStore.get(app)
    private val data = DataStore.get(app)
    private val iconHists = ConcurrentHashMap<String, FloatArray>()
    /**
     * Scratch buffer shared by every bin call, which is why bin locks on it.
     */
    private val hsv = FloatArray(3)

    @Throws(JSONException::class)
    fun load() {
        // A missing file or a missing array returns early and keeps the previous backgrounds. A
        // JSONException thrown later in the loop also leaves them untouched, because the list is
        // assigned only at the end.
        val file = data.jsonFile("backgrounds") ?: return
        val arr = runCatching { JSONObject(file.readText()).getJSONArray("POKEDEX_BACKGROUNDS") }
            .getOrNull() ?: return
        val list = mutableListOf<Background>()
        for (i in 0 until arr.length()) {
            val b = arr.getJSONObject(i)
            // The query string is dropped before the path is used to look up or fetch the image.
            val path = b.optString("image").substringBefore('?')
            if (path.isEmpty()) continue
            val img = runCatching { bitmap(path) }.getOrNull() ?: continue
            val dex = mutableSetOf<Int>()
            b.optJSONArray("links")?.let { links ->
                for (j in 0 until links.length()) {
                    // Takes the digits between "/pm" and the next dot. For example,
                    // "/x/pm25.fA.icon.png" gives 25.
                    DEX_RE.find(links.getJSONObject(j).optString("path"))
                        ?.let { dex.add(it.groupValues[1].toInt()) }
                }
            }
            list.add(
                Background(
                    b.getString("id"),
                    b.optString("type"),
                    b.optString("name").ifEmpty { b.getString("id") },
                    dex,
                    cardSig(img),
                ),
            )
            img.recycle()
        }
        backgrounds = list
        Log.i(TAG, "${list.size} fonds chargés")
    }

    private fun bitmap(path: String): Bitmap? {
        // The locally stored file is preferred, fetchNow is the fallback, and the result is null
        // when neither yields a file.
        val f = images.file(path)?.takeIf { it.isFile } ?: images.fetchNow(path, data) ?: return null
        return BitmapFactory.decodeFile(f.path)
    }

    /** Masque booléen ROWS×COLS « cette cellule montre le décor ». */
    private fun maskFor(bannerBottom: Int, bubble: Rect?): BooleanArray {
        val m = BooleanArray(ROWS * COLS) { true }
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            for (rect in MASKS) {
                // Overlap test between cell (r,c), which spans x c*20..c*20+20 and y
                // 90+r*20..110+r*20, and an interface rectangle. Cell (0,15) covers x 300..320 and
                // y 90..110, so it is hidden by Rect(300,90,640,210).
                if (c * CELL_W < rect.right && (c + 1) * CELL_W > rect.left &&
                    TOP + r * CELL_H < rect.bottom && TOP + (r + 1) * CELL_H > rect.top
                ) {
                    m[r * COLS + c] = false; break
                }
            }
            // A cell is hidden as soon as its top lies above bannerBottom, even if part of it
            // shows below. The bubble uses a full overlap test.
            val y0 = TOP + r * CELL_H
            if (y0 < bannerBottom || (
                    bubble != null && c * CELL_W < bubble.right && (c + 1) * CELL_W > bubble.left &&
                        y0 < bubble.bottom && y0 + CELL_H > bubble.top
                )
            ) m[r * COLS + c] = false
        }
        return m
    }

    fun look(f: Frame, bannerBottom: Int, bubble: Rect?): Look {
        val mask = maskFor(bannerBottom, bubble)
        // The grid has 34*54 = 1836 cells, so the signature is computed only if at least 612 of
        // them, one third, are visible.
        val sig = if (mask.count { it } >= MIN_CELLS) screenSig(f) else null
        // SPRITE.top is 330, so any banner ending below y=330 discards the sprite histogram.
        val spriteMasked = bannerBottom > SPRITE.top || (bubble != null && Rect.intersects(bubble, SPRITE))
        return Look(sig, mask, if (spriteMasked) null else spriteHist(f))
    }

    /** Fond reconnu, ou null. Exige un score et une avance minimums. */
    fun background(l: Look): Hit? {
        val sig = l.sig ?: return null
        var best: Background? = null
        // Both start at -1, the lowest correlation possible, so the first background always
        // becomes best.
        var top1 = -1f; var top2 = -1f
        for (bg in backgrounds) {
            val s = ncc(sig, bg.sig, l.mask)
            if (s > top1) { top2 = top1; top1 = s; best = bg }
            else if (s > top2) top2 = s
        }
        // With top1 0.55 and top2 0.35, the lead of 0.20 passes. With top2 0.45 it fails. With a
        // single background, top2 stays -1, so only BG_MIN decides.
        if (best == null || top1 < BG_MIN || top1 - top2 < BG_MARGIN) return null
        return Hit(best, top1, top1 - top2)
    }

    /** Signature passe-haut de la luminance moyenne de chaque cellule de l'écran. */
    private fun screenSig(f: Frame): FloatArray {
        val px = f.pixels
        val w = f.width
        val grid = FloatArray(ROWS * COLS)
        // Only rows are clipped to the frame height; columns run to COLS*CELL_W = 1080, so the
        // frame must be at least that wide.
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            var acc = 0f; var n = 0
            val xr = c * CELL_W
            val yr = TOP + r * CELL_H
            var y = yr
            while (y < minOf(yr + CELL_H, f.height)) {
                var x = xr
                while (x < xr + CELL_W) {
                    // Every second pixel in each direction is used, so a full 20×20 cell averages
                    // 100 samples.
                    acc += gray(px[y * w + x]); n++; x += 2
                }
                y += 2
            }
            // Cells lying wholly below the frame get 0.
            grid[r * COLS + c] = if (n > 0) acc / n else 0f
        }
        return highpass(grid)
    }

    private fun cardSig(bmp: Bitmap): FloatArray {
        // Maps screen coordinates into bitmap pixels. A 540-wide bitmap gives sx = 0.5, so screen
        // cell c=1 (x 20..40) reads bitmap x 10..20.
        val sx = DEX_W.toFloat() / bmp.width
        val w = bmp.width
        val px = IntArray(bmp.height * w)
        bmp.getPixels(px, 0, w, 0, 0, w, bmp.height)
        val grid = FloatArray(ROWS * COLS)
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val x0 = (c * CELL_W / sx).toInt()
            // Each range is kept at least one pixel wide and clipped to the bitmap.
            val x1 = ((c + 1) * CELL_W / sx).toInt().coerceAtLeast(x0 + 1).coerceAtMost(w)
            val y0 = ((TOP + r * CELL_H) / sx).toInt()
            val y1 = ((TOP + (r + 1) * CELL_H) / sx).toInt().coerceAtLeast(y0 + 1).coerceAtMost(bmp.height)
            var acc = 0f; var n = 0
            for (y in y0 until y1) for (x in x0 until x1) { acc += gray(px[y * w + x]); n++ }
            grid[r * COLS + c] = if (n > 0) acc / n else 0f
        }
        return highpass(grid)
    }

    /**
     * Subtracts from each cell the mean of its 5×5 neighbourhood, repeating edge cells at the
     * borders. Only local contrast remains, so overall brightness offsets between frame and image
     * cancel.
     */
    private fun highpass(grid: FloatArray): FloatArray {
        val out = FloatArray(grid.size)
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            var acc = 0f
            for (dr in -HP..HP) for (dc in -HP..HP) {
                acc += grid[(r + dr).coerceIn(0, ROWS - 1) * COLS + (c + dc).coerceIn(0, COLS - 1)]
            }
            out[r * COLS + c] = grid[r * COLS + c] - acc / ((2 * HP + 1) * (2 * HP + 1))
        }
        return out
    }

    /**
     * Pearson correlation over visible cells only, in -1..1. It is 0 when no cell is visible.
     */
    private fun ncc(x: FloatArray, y: FloatArray, mask: BooleanArray): Float {
        var n = 0; var sx = 0.0; var sy = 0.0
        for (k in x.indices) if (mask[k]) { sx += x[k]; sy += y[k]; n++ }
        if (n == 0) return 0f
        val mx = sx / n; val my = sy / n
        var sxy = 0.0; var sxx = 0.0; var syy = 0.0
        for (k in x.indices) if (mask[k]) {
            val dx = x[k] - mx; val dy = y[k] - my
            sxy += dx * dy; sxx += dx * dx; syy += dy * dy
        }
        // A flat signature on either side makes d near zero, and the result is then 0 instead of a
        // division by zero.
        val d = sqrt(sxx * syy)
        return if (d < 1e-9) 0f else (sxy / d).toFloat()
    }

    /**
     * Normalised sprite histogram minus the mean histogram of both side strips, floored at 0, so
     * colours also present in the surrounding background fade out. The result is not renormalised.
     */
    private fun spriteHist(f: Frame): FloatArray {
        val (spR, spN) = hist(f, SPRITE)
        val side = FloatArray(2 * HB * SB); var sideN = 0
        for (rect in SIDES) {
            val (h, n) = hist(f, rect)
            for (i in h.indices) side[i] += h[i]
            sideN += n
        }
        for (i in spR.indices)
            // A bin holding 30 of 400 sprite samples (0.075) and 20 of 800 side samples (0.025)
            // keeps 0.05. Reversed, it keeps 0.
            spR[i] = max(0f, spR[i] / spN - side[i] / sideN)
        return spR
    }

    /**
     * Samples every fourth pixel. n also counts pixels that bin rejects, so grey or dark pixels
     * dilute every fraction. n is at least 1, which protects the later divisions.
     */
    private fun hist(f: Frame, r: Rect): Pair<FloatArray, Int> {
        val h = FloatArray(2 * HB * SB)
        val px = f.pixels
        var n = 0
        var y = r.top
        while (y < minOf(r.bottom, f.height)) {
            var x = r.left
            while (x < r.right) {
                val bi = bin(px[y * f.width + x])
                if (bi != null) h[bi]++
                n++; x += 4
            }
            y += 4
        }
        return h to maxOf(1, n)
    }

    /**
     * Hue goes into 24 bins of 15°, and saturation 0.25..1 into 3 bins. Hue 200° with saturation
     * 0.7 gives hb 13, sb 1 and index 40. Pixels too grey or too dark give null.
     */
    private fun bin(c: Int): Int? {
        synchronized(hsv) {
            Color.colorToHSV(c, hsv)
            if (hsv[1] < SAT_MIN || hsv[2] < VAL_MIN) return null
            // min keeps hue 360° and saturation 1.0 in the last bin.
            val hb = min(HB - 1, (hsv[0] / 360f * HB).toInt())
            val sb = min(SB - 1, ((hsv[1] - SAT_MIN) / (1f - SAT_MIN) * SB).toInt())
            return hb * SB + sb
        }
    }

    // ---- histogrammes des icônes normale et shiny ----------------------------

    private fun iconHist(path: String): FloatArray? {
        iconHists[path]?.let { return it }
        val bmp = runCatching { bitmap(path) }.getOrNull() ?: return null
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        bmp.recycle()
        val h = FloatArray(2 * HB * SB)
        var tot = 0f
        // The top byte is alpha, so only opaque icon pixels count and the transparent surround is
        // ignored. Counts are then divided so they sum to 1, and stay all zero when no pixel
        // passes.
        for (c in px) if (c ushr 24 > 200) {
            bin(c)?.let { h[it]++; tot++ }
        }
        if (tot > 0f) for (i in h.indices) h[i] /= tot
        iconHists[path] = h
        return h
    }

    private fun icons(dex: Int, forme: String?, costume: String?, female: Boolean): Pair<String, String>? {
        // Strips a leading prefix: "RATTATA_ALOLA" becomes "ALOLA". "NORMAL", or a forme without a
        // prefix, leaves no forme key.
        var fk = forme?.replace(Regex("^[A-Z0-9]+_"), "")
        if (fk == "NORMAL" || fk == forme) fk = null
        // Names go from most to least specific, for example pm19.fALOLA.cX, then pm19.fALOLA, then
        // pm19. distinct drops repeats when the forme or costume is absent.
        val candidates = listOf(
            listOfNotNull("pm$dex", fk?.let { "f$it" }, costume?.let { "c$it" }).joinToString("."),
            listOfNotNull("pm$dex", fk?.let { "f$it" }).joinToString("."),
            "pm$dex",
        ).distinct()
        val assets = data.assets()
        for (icon in candidates) {
            // Female icons try the ".g2" variant before the plain one.
            val suffixes = listOfNotNull(if (female) ".g2" else null, "")
            for (suf in suffixes) {
                val full = "sprites/$icon$suf.icon.png"
                val s = "sprites/$icon$suf.s.icon.png"
                val fullOk = assets.containsKey(full) || images.file(full)?.isFile == true
                if (!fullOk) continue
                val sOk = assets.containsKey(s) || images.file(s)?.isFile == true
                // A name is accepted only when both its normal and shiny icons exist; otherwise
                // the search moves to the next candidate.
                if (sOk) return full to s
            }
        }
        return null
    }

    /** Signe du shiny, ou null si non observable (sprite couvert, variante inconnue). */
    fun shiny(l: Look, dex: Int, forme: String?, costume: String?, female: Boolean): Pair<Float, Float>? {
        val sp = l.sprite ?: return null
        val (full, s) = icons(dex, forme, costume, female) ?: return null
        val hFull = iconHist(full) ?: return null
        val hS = iconHist(s) ?: return null
        var signed = 0f; var mag = 0f; var diff = 0f; var spMag = 0f
        for (i in sp.indices) {
            // d is positive in bins where the shiny icon holds more of that colour.
            val d = hS[i] - hFull[i]
            signed += sp[i] * d; mag += sp[i] * abs(d); diff += abs(d); spMag += sp[i]
        }
        // Null when too little sprite colour survives the side correction, or when the sprite
        // falls only in bins where both icons agree.
        if (spMag < MIN_SPRITE || mag < 1e-9f) return null
        // The first value is a weighted sign in -1..1, where 1 means all sprite colour lies where
        // the shiny icon dominates. The second is half the L1 distance between the icons, in 0..1
        // when both are non-empty, and measures how distinguishable the two variants are.
        return signed / mag to diff / 2
    }

    companion object {
        private const val TAG = "PogodexDecor"
        private const val CELL_W = 20
        private const val CELL_H = 20
        /**
         * The grid covers y 90..770 and x 0..1080.
         */
        private const val TOP = 90
        private const val COLS = 54
        private const val ROWS = 34
        private const val MIN_CELLS = 612      // un tiers des cellules visibles
        private const val MIN_SPRITE = 0.05f
        const val BG_SURE = 0.6f
        const val BG_MIN = 0.4f
        const val BG_MARGIN = 0.15f

        /**
         * HP = 2 gives the 5×5 high-pass window.
         */
        private const val HP = 2
        private const val HB = 24
        private const val SB = 3
        private const val SAT_MIN = 0.25f
        private const val VAL_MIN = 0.2f

        // Zones d'interface exclues de la signature du décor
        private val MASKS = listOf(
            Rect(300, 380, 800, 780),
            Rect(300, 90, 640, 210),
            Rect(880, 90, 1080, 370),
        )
        private val SPRITE = Rect(330, 330, 750, 790)
        /**
         * Two strips at the left and right edges, level with the upper part of the sprite zone.
         */
        private val SIDES = listOf(Rect(0, 330, 250, 660), Rect(830, 330, 1080, 660))
        /**
         * Reference width for every rectangle and cell coordinate above.
         */
        private const val DEX_W = 1080

        private val DEX_RE = Regex("/pm(\\d+)\\.")

        /**
         * Luma from the weights 0.299, 0.587 and 0.114 applied to red, green and blue.
         */
        private fun gray(c: Int) =
            0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)
    }
}
