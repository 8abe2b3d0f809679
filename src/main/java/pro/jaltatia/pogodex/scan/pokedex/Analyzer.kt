package pro.jaltatia.pogodex.scan.pokedex

import kotlin.math.abs

/**
 * Analyse pixel d'une frame plein écran, calée sur la géométrie de [Geo].
 *
 * Une case est « manquant » quand sa silhouette est uniformément teintée.
 * La teinte médiane des bandes de bord d'une case sert de fond ; les pixels
 * qui s'en écartent sont la silhouette ou le Pokémon → on en tire le verdict.
 *
 * Une colonne sans run dans une rangée est reprise quand son masque couvre
 * l'essentiel de la hauteur de la rangée.
 */
object Analyzer {
    /** Part minimale de pixels proches de la teinte médiane pour qu'une case soit « manquant ». */
    private const val SILHOUETTE_UNIFORMITY = 0.80f

    /** Détecte les cases (réelles et partiellement visibles) d'un défilement. */
    fun grid(f: Frame, kind: Kind): Pair<List<TileObs>, List<Partial>> {
        data class Run(val col: Int, val y0: Int, val y1: Int)

        val xs = if (kind == Kind.FORM) Geo.formCols else Geo.variantCols
        val hs = if (kind == Kind.FORM) Geo.formH else Geo.variantH
        val y0 = Geo.top
        val y1 = f.h - 1

        // Luminance moyenne de chaque scanline dans une zone sans texte (ligne de base).
        val rowMed = IntArray(f.h) { y ->
            var s = 0
            for (x in Geo.px(15) until Geo.px(40)) s += f.gray[y * f.w + x]
            s / (Geo.px(40) - Geo.px(15))
        }

        // Pass 1 : masque par colonne, vrai quand la médiane des bords de case dépasse la ligne de base.
        val midS = Geo.px(6)
        val midE = Geo.px(16)
        val masks = xs.map { (cx, cxEnd) ->
            BooleanArray(f.h) { y ->
                if (y < y0) false else {
                    val v = IntArray(2 * (midE - midS))
                    var k = 0
                    for (x in cx + midS until cx + midE) v[k++] = f.gray[y * f.w + x]
                    for (x in cxEnd - midE until cxEnd - midS) v[k++] = f.gray[y * f.w + x]
                    // The median of both side strips of the tile border is tested against the
                    // scanline baseline. It must be more than 6 gray levels above it.
                    v.sort(); v[v.size / 2] - rowMed[y] > 6
                }
            }
        }

        val runs = ArrayList<Run>()
        val partials = ArrayList<Partial>()
        val minH = Geo.px(60)
        masks.forEachIndexed { col, mask ->
            var y = y0; var rs = -1
            while (y <= y1) {
                // Excluding the last row forces any run still open there to close inside the loop,
                // so a run reaching the bottom edge is emitted as a partial.
                val dark = mask[y] && y < y1
                if (dark && rs < 0) rs = y
                if (!dark && rs >= 0) {
                    val h = y - rs
                    // A run starting at the first scanned row or ending at the bottom is cut by
                    // the screen. It becomes a Partial only if at least minH tall, and the last
                    // argument records clipping at the top.
                    val touchesCap = rs == y0 || y >= y1
                    if (touchesCap) {
                        if (h >= minH) partials += Partial(kind, col, rs, y, rs == y0)
                    } else if (h in hs) runs += Run(col, rs, y)
                    rs = -1
                }
                y++
            }
        }

        // Grouper par rangée : runs dont le haut est à moins de 20 px du premier de la rangée.
        val rows = ArrayList<MutableList<Run>>()
        for (r in runs.sortedBy { it.y0 }) {
            // Each run is compared with the first run of the current row, not the last, so small
            // offsets cannot chain rows together.
            if (rows.isNotEmpty() && abs(rows.last()[0].y0 - r.y0) <= Geo.px(20)) rows.last().add(r)
            else rows.add(mutableListOf(r))
        }

        val tiles = ArrayList<TileObs>()
        // Insets are top, bottom and horizontal, in Geo units.
        val inset = if (kind == Kind.FORM) intArrayOf(10, 10, 10) else intArrayOf(60, 70, 12)
        for (rs in rows) {
            val ry0 = rs.minOf { it.y0 }
            val ry1 = rs.maxOf { it.y1 }
            xs.forEachIndexed { i, (cx, cxEnd) ->
                val haveRun = rs.any { it.col == i }
                // Sans run : on ne garde la case que si le masque couvre au moins 60 % de la rangée.
                if (!haveRun) {
                    val mid = ry0 + Geo.px(10)
                    val inner = ry1 - Geo.px(10)
                    val dark = (mid until inner).count { masks[i][it] }
                    // This skips only the current column. The count ignores px(10) at each end of
                    // the row span.
                    if (dark < (inner - mid) * 0.6) return@forEachIndexed
                }
                val (statut, uniformity, occluded) = classify(f, cx, ry0, cxEnd, ry1, inset)
                tiles += TileObs(kind, i, cx, ry0, cxEnd, ry1, statut, uniformity, occluded)
            }
        }
        return tiles to partials
    }

    /** Statut d'une case (silhouette uniforme = manquant), uniformité et part occultée. */
    private fun classify(
        f: Frame, x0: Int, y0: Int, x1: Int, y1: Int, inset: IntArray,
    ): Triple<String, Float, Float> {
        val cy0 = y0 + Geo.px(inset[0])
        val cy1 = y1 - Geo.px(inset[1])
        val cx0 = x0 + Geo.px(inset[2])
        val cx1 = x1 - Geo.px(inset[2])
        // A too-short interior gives "inconnu" and counts as fully occluded.
        if (cy1 - cy0 < 20) return Triple("inconnu", 0f, 1f)

        // Fond = médiane des deux bandes de bord — insensible au Pokémon qui recouvre le centre.
        val bandRows = (cy0 until cy0 + 6) + (cy1 - 6 until cy1)
        val band = ArrayList<Int>()
        for (y in bandRows) for (x in cx0 until cx1) band += f.px[y * f.w + x]
        val refR = median(band.map { (it shr 16) and 0xFF })
        val refG = median(band.map { (it shr 8) and 0xFF })
        val refB = median(band.map { it and 0xFF })

        // Pixels qui s'écartent du fond : silhouette ou Pokémon.
        val bodyR = ArrayList<Int>(); val bodyG = ArrayList<Int>(); val bodyB = ArrayList<Int>()
        var occTotal = 0; var occHit = 0
        for (y in cy0 until cy1) for (x in cx0 until cx1) {
            occTotal++
            if (Geo.occluded(x, y)) { occHit++; continue }
            val px = f.px[y * f.w + x]
            val R = (px shr 16) and 0xFF; val G = (px shr 8) and 0xFF; val B = px and 0xFF
            // Colour distance is the sum of absolute RGB differences. Above 45, a pixel counts as
            // body.
            val dist = abs(R - refR) + abs(G - refG) + abs(B - refB)
            if (dist > 45) {
                bodyR += R; bodyG += G; bodyB += B
            }
        }
        // Occluded pixels are counted in the total but never enter the body samples.
        val occluded = occHit.toFloat() / occTotal
        // Fewer than 50 body pixels give no verdict.
        if (bodyR.size < 50) return Triple("inconnu", 0f, occluded)

        val medR = median(bodyR); val medG = median(bodyG); val medB = median(bodyB)
        var near = 0
        for (k in 0 until bodyR.size) {
            if (abs(bodyR[k] - medR) + abs(bodyG[k] - medG) + abs(bodyB[k] - medB) < 40) near++
        }
        // For example, 85 of 100 body pixels within 40 of the median give 0.85, which is at least
        // 0.80, so the tile is "manquant".
        val uniformity = near.toFloat() / bodyR.size
        val statut = if (uniformity >= SILHOUETTE_UNIFORMITY) "manquant" else "obtenu"
        return Triple(statut, uniformity, occluded)
    }

    /** Genre de la fiche fossile ouverte : silhouette ♂ bleutée / ♀ rosâtre dans l'alerte. */
    fun gender(f: Frame, alertTop: Int): Gender? {
        val gy0 = alertTop - Geo.px(125); val gy1 = alertTop - Geo.px(15)
        // The window runs from 125 to 15 Geo units above the alert. It gives null if this falls
        // outside the scanned area.
        if (gy0 < Geo.top || gy1 >= f.h) return null
        val bgR = ArrayList<Int>(); val bgG = ArrayList<Int>(); val bgB = ArrayList<Int>()
        // The background is sampled from the left strip, 0 to px(40), across the window rows.
        for (y in gy0 until gy1) for (x in 0 until Geo.px(40)) {
            val px = f.px[y * f.w + x]; bgR += (px shr 16) and 0xFF; bgG += (px shr 8) and 0xFF; bgB += px and 0xFF
        }
        val bR = median(bgR); val bG = median(bgG); val bB = median(bgB)
        fun hit(x: Int, y: Int): Boolean {
            val px = f.px[y * f.w + x]
            return abs(((px shr 16) and 0xFF) - bR) + abs(((px shr 8) and 0xFF) - bG) + abs((px and 0xFF) - bB) > 60
        }
        val fs = FloatArray(f.w) { cx -> (gy0 until gy1).count { hit(cx, it) }.toFloat() / (gy1 - gy0) }
        // Segments de colonnes dont plus de 15 % des pixels s'écartent du fond (trous ≤ 3 px tolérés).
        val segs = ArrayList<IntRange>()
        var run = -1; var runEnd = -10
        for (cx in 0 until f.w) {
            // A hit column at most 3 past the previous hit extends the segment. For example, with
            // hits ending at 20, column 23 merges and column 24 starts a new segment.
            if (fs[cx] > .15f) { if (run < 0 || cx > runEnd + 3) { if (run >= 0) segs += run..runEnd; run = cx }; runEnd = cx }
        }
        if (run >= 0) segs += run..runEnd

        var male = false; var female = false; var genderless = false
        for (seg in segs) {
            // Segments run left to right, and the first narrow one stops the whole scan.
            if (seg.last - seg.first < Geo.px(8)) break // segment trop étroit : on s'arrête
            val sr = ArrayList<Int>(); val sg = ArrayList<Int>(); val sb = ArrayList<Int>()
            for (y in gy0 until gy1) for (x in seg) {
                if (hit(x, y)) { val px = f.px[y * f.w + x]; sr += (px shr 16) and 0xFF; sg += (px shr 8) and 0xFF; sb += px and 0xFF }
            }
            val r = median(sr); val g = median(sg); val b = median(sb)
            // Male is tested first, so each segment sets at most one flag, but several segments
            // can set different flags.
            when {
                b > r + 60        -> male = true
                r > b + 80 && r > 200 -> female = true
                minOf(r, g, b) > 220 -> genderless = true // silhouette très claire
            }
        }
        return Gender(male, female, genderless)
    }

    /**
     * For an even size this picks the upper middle value, and an empty list gives 0.
     */
    private fun median(v: List<Int>): Int = if (v.isEmpty()) 0 else v.sorted()[v.size / 2]
}
