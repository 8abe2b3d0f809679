package pro.jaltatia.pogodex.scan

import android.content.Context
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Géométrie de la carte de détail, détectée sur chaque capture.
 *
 * Si la détection échoue, on reprend la médiane des dernières barres lues (5 au plus)
 * pour la même résolution d'écran.
 */
object Layout {

    /** Marqueurs verticaux détectés sur une capture complète. */
    class Marks(val cardTop: Int, val hpBar: Int)

    /** Mesures de la capture de référence. */
    const val REF_HP_BAR = 1112
    const val REF_CARD = 780

    /** Y de la barre : détectée, sinon mémorisée, sinon celle de référence. */
    fun hpBar(f: Frame): Int = of(f)?.hpBar ?: known(f) ?: ScanConfig.refHpBar

    /** Décalage vertical par rapport à la capture de référence. */
    fun dy(f: Frame) = hpBar(f) - ScanConfig.refHpBar

    fun ivBand(f: Frame): IntRange {
        val bar = hpBar(f)
        return IntRange(ScanConfig.ivBand.first + bar, bar + ScanConfig.ivBand.last)
    }

    fun pvBand(f: Frame): IntRange {
        val bar = hpBar(f)
        return IntRange(ScanConfig.pvBand.first + bar, bar + ScanConfig.pvBand.last)
    }

    /** Haut du pied de page : 290 px au-dessus du bas de la capture. */
    fun footer(f: Frame) = f.height - 290

    // ── Détection ──────────────────────────────────────────────────────────────

    private val cache = WeakHashMap<Frame, Marks?>()

    fun of(f: Frame): Marks? = synchronized(cache) {
        // Failed detections are cached as null too, so a frame is scanned once. Only successes
        // feed the memory.
        if (!cache.containsKey(f)) detect(f)?.also { remember(f, it.hpBar) }.also { cache[f] = it }
        else cache[f]
    }

    /** Pixel de barre : vert dominant avec un bleu moyen, ou gris clair. */
    internal fun barLike(c: Int): Boolean {
        val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val b = c and 0xFF
        val teinte = g > 195 && g - r > 70 && b in 141..214
        val gris = r in 200..236 && abs(r - g) < 10 && abs(g - b) < 10
        return teinte || gris
    }

    private fun detect(f: Frame): Marks? {
        // Pixel indexing and the column ranges assume a 1080-wide capture.
        if (f.width != 1080 || f.height < 1500) return null
        val px = f.pixels; val w = f.width
        // This gives 170 columns, so 100 hits means about 59% of the row.
        val cols = 200 until 880 step 4

        // Barre : première rangée où le motif de barre est dense et quasi absent 6 px au-dessus.
        val hp = (500 until (f.height * 0.7).toInt() step 2).firstOrNull { y ->
            cols.count { barLike(px[y * w + it]) } >= 100 &&
            cols.count { barLike(px[(y - 6) * w + it]) } < 20
        } ?: return null

        // Bord haut : rangée majoritairement blanche, peu blanche 8 px au-dessus.
        val panneau = 60 until 1020 step 4
        // The search starts at 450 so that y - 8 stays inside the frame. Panel columns number 240,
        // hence the division.
        val haut = (450 until hp - 150 step 2).firstOrNull { y ->
            panneau.count { white(px[y * w + it]) } / 240.0 >= 0.45 &&
            panneau.count { white(px[(y - 8) * w + it]) } / 240.0 < 0.25
        } ?: return null

        // Hauteur de carte attendue entre 250 et 420 px ; hors de là, détection ratée.
        if (hp - haut !in 250..420) return null
        return Marks(haut, hp)
    }

    // ── Mémoire (seulement utile si la détection rate) ─────────────────────────

    private const val PREFS = "scan_layout"
    private const val KEEP = 5
    /**
     * Until init runs this is null, so nothing is persisted and load returns an empty history.
     */
    private var app: Context? = null
    private val seen = HashMap<String, ArrayDeque<Int>>()

    /** Oublie les lectures mémorisées quand ScanConfig.layoutReset change. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        val p = app!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing value reads as 0, so a layoutReset of 0 never clears.
        if (p.getInt("reinitialisation", 0) != ScanConfig.layoutReset) {
            p.edit().clear().putInt("reinitialisation", ScanConfig.layoutReset).apply()
            synchronized(seen) { seen.clear() }
        }
    }

    /**
     * Memory is kept per screen resolution.
     */
    private fun key(f: Frame) = "${f.width}x${f.height}"

    private fun known(f: Frame): Int? = synchronized(seen) {
        val k = key(f)
        val lectures = seen.getOrPut(k) { load(k) }
        // This is the middle value, the upper one for an even count. [1090,1100,1112,1120] gives
        // 1112. An empty history gives null.
        lectures.sorted().getOrNull(lectures.size / 2)
    }

    private fun remember(f: Frame, bar: Int) = synchronized(seen) {
        val k = key(f)
        val lectures = seen.getOrPut(k) { load(k) }
        lectures.addLast(bar)
        // Only the five newest readings are kept.
        while (lectures.size > KEEP) lectures.removeFirst()
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putString(k, lectures.joinToString(","))?.apply()
    }

    private fun load(k: String): ArrayDeque<Int> =
        ArrayDeque(app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.getString(k, null)?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList())

    internal fun white(c: Int) =
        (c shr 16 and 0xFF) > 235 && (c shr 8 and 0xFF) > 235 && (c and 0xFF) > 235
}
