package pro.jaltatia.pogodex.scan.live

import android.os.SystemClock
import android.util.Log
import java.util.ArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.Fiche
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.Ocr
import pro.jaltatia.pogodex.scan.Word
import pro.jaltatia.pogodex.scan.pokedex.Small
import pro.jaltatia.pogodex.scan.video.CaptureService

class PokemonLive(
    private val capture: CaptureService,
    private val decor: Decor,
    private val ocr: Ocr,
    private val fiche: Fiche,
    private val updatedKeys: HashSet<String>,
    private val lock: Mutex,
) {
    private var fixedOk = false
    private var ident: TopId? = null
    private var info: JSONObject? = null
    private var match: KnownPokemon.Entry? = null
    private var page: Fiche.Assembler? = null
    private var saved = 0
    private var savedKey: String? = null
    private var savedComplete = false

    /** Une lecture du décor : son instant, une miniature de l'écran et le
     *  relevé de fond. */
    private class Seen(val at: Long, val low: Small, val look: Decor.Look) {
        var hit: Decor.Hit? = null
        /** Vrai une fois le fond tenté (même sans résultat). */
        var matched = false
    }
    private val seen = ArrayDeque<Seen>()
    private val RECHECK_AT = setOf(3, 8, 15)

    private val decorLock = Any()

    /** Échantillonnage continu du décor, toutes les 100 ms, en parallèle de
     *  la lecture des fiches. */
    private suspend fun sampleDecor() {
        while (coroutineContext.isActive) {
            delay(100L)
            if (LiveScan.isPaused) continue
            val f = capture.grab()
            if (f != null) {
                // Un échec de lecture du décor ne doit pas arrêter
                // l'échantillonnage.
                val s = runCatching {
                    // uptimeMillis is monotonic, so the 3-second window ignores wall-clock
                    // changes.
                    Seen(SystemClock.uptimeMillis(), Small.of(f.bmp),
                        decor.look(f, LiveScan.bannerBottom, LiveScan.bubbleRect))
                }.getOrNull()
                if (s != null) {
                    val attache = synchronized(decorLock) {
                        seen.addLast(s)
                        // On ne garde que les 3 dernières secondes.
                        while (seen.first().at < s.at - 3_000L) seen.removeFirst()
                        // Rattachée à la page si l'écran ressemble à celui de la page.
                        val pl = pageLow
                        // attach runs only when a page exists and this screen looks like the
                        // page's, since && stops at the first false. It runs under decorLock, like
                        // every use of pageLooks.
                        pl != null && s.low.diff(pl, 700, 2_000) < 3f && attach(s)
                    }
                    // [update] hors du verrou de décor.
                    if (attache) lock.withLock { if (page != null) update() }
                }
            }
        }
    }

    /** Dimensions de la page en cours : serveur en priorité, index en repli. */
    private fun pageBody(): Pair<Double?, Double?> {
        val j = info
        val t = ident
        // Each field falls back on its own, so weight and height can come from different sources.
        val poids = t?.poids ?: j?.bodyValue("poids_kg")
        val taille = t?.taille ?: j?.bodyValue("taille_m")
        return poids to taille
    }

    /**
     * optDouble gives NaN for a missing or non-numeric key; that becomes null here.
     */
    private fun JSONObject.bodyValue(key: String): Double? =
        optDouble(key).takeIf { !it.isNaN() }

    /** Les dimensions lues sur l'écran contredisent-elles la page en cours ?
     *  C'est l'empreinte d'un autre Pokémon : poids et taille doivent tous
     *  deux différer. Faux tant que l'une des valeurs manque. */
    private fun otherBody(words: List<Word>): Boolean {
        if (page == null) return false
        val (poids, taille) = fiche.bodySize(words)
        val (ft, fh) = pageBody()
        // Doubles are compared exactly. A screen showing 6.9 kg / 1.0 m against a page of 6.9 kg /
        // 0.7 m returns false, because the weight matches.
        return poids != null && taille != null && ft != null && fh != null &&
            poids != ft && taille != fh
    }

    /** Relit la fiche : si ses dimensions sont celles d'un autre Pokémon,
     *  la trame est retraitée et le résultat est vrai. */
    private suspend fun switched(f: Frame): Boolean {
        if (page == null || LiveScan.isPaused) return false
        val seen = visibleWords(f)
        if (!otherBody(seen)) return false
        process(f, seen)
        return true
    }

    private fun restart() {
        Log.d("PogodexLive", "relecture forcée : autre Pokémon")
        info = null; fixedOk = false; savedKey = null; savedComplete = false; match = null
        dropPage()
        synchronized(decorLock) { seen.clear() }
        LiveScan.header("Nouveau Pokémon", false, "$saved enreg." +
            if (updatedKeys.isEmpty()) "" else " · ${updatedKeys.size} màj")
        LiveScan.chips(emptyList())
        LiveScan.directive("↻ Relecture — remontez en haut de la fiche si besoin", LiveBanner.Hint.WAIT)
    }

    private fun dropPage() {
        page = null; ident = null
        newServerPage()
        // With pageLow null, sampleDecor attaches nothing until newDecorPage sets it.
        synchronized(decorLock) { pageLow = null; pageLooks.clear() }
    }

    private suspend fun visibleWords(f: Frame): List<Word> {
        val bubble = LiveScan.bubbleRect
        return ocr.words(f.bmp)
            .filter { it.y >= LiveScan.bannerBottom && (bubble == null || !bubble.contains(it.x, it.y)) }
    }

    /** Lectures de décor rattachées à la page en cours. */
    private val pageLooks = ArrayList<Seen>()
    private var pageLow: Small? = null

    private fun attach(s: Seen): Boolean {
        // At most 40 readings are kept; the oldest goes first.
        if (pageLooks.size >= 40) pageLooks.removeAt(0)
        pageLooks.add(s)
        val h = match(s)
        if (h != null) Log.d("PogodexDecor", "fond ${h.bg.name} ${"%.2f".format(h.score)} (écart ${"%.2f".format(h.margin)})")
        // Deux lectures concordantes, ou une seule assez sûre, suffisent ;
        // sinon on relit à la 3e, 8e et 15e lecture de la page.
        val nb = h?.let { hit -> pageLooks.count { it.hit?.bg === hit.bg } }
        // nb == 2 is exact, so agreement triggers an update once, on the second matching reading,
        // and not on later ones. For example, a single hit scoring 0.65 triggers at once.
        return nb == 2 || (h != null && nb == 1 && h.score >= 0.6f) || pageLooks.size in RECHECK_AT
    }

    private fun match(s: Seen): Decor.Hit? {
        // The result is cached even when it is null, so a background is tried once per reading.
        // With no backgrounds loaded nothing is cached, and a later call tries again.
        if (!s.matched && decor.backgrounds.isNotEmpty()) {
            s.hit = decor.background(s.look)
            s.matched = true
        }
        return s.hit
    }

    private fun newDecorPage(f: Frame) {
        val low = Small.of(f.bmp)
        synchronized(decorLock) {
            // Nouvelle page : on rattache les lectures récentes dont l'écran
            // ressemble à celui de la page.
            pageLow = low
            pageLooks.clear()
            for (s in seen) if (s.low.diff(low, 700, 2000) < 3f) attach(s)
        }
    }

    /** Ajoute à la fiche le fond reconnu et, si les lectures concordent,
     *  le caractère chromatique. */
    private fun decorInfo(i: JSONObject, pc: Int?) {
        // Copied under the lock so that sampleDecor can keep adding readings while these are
        // scored.
        val looks = synchronized(decorLock) { pageLooks.toList() }
        val scores = LinkedHashMap<Decor.Background, MutableList<Float>>()
        for (s in looks) {
            // match writes s.hit and s.matched, so it needs decorLock even on the copied list.
            val hit = synchronized(decorLock) { match(s) }
            if (hit != null) scores.getOrPut(hit.bg) { ArrayList() }.add(hit.score)
        }
        // Fond retenu : le plus souvent vu parmi ceux lus deux fois ou
        // une fois avec un score suffisant.
        val best = scores.entries
            .filter { it.value.size >= 2 || it.value.max() >= 0.6f }
            .maxByOrNull { it.value.size }
        // On a tie in count, maxByOrNull keeps the first background seen.
        val bg = best?.key
        if (bg != null) {
            i.put(if (bg.type == "special") "fond_special" else "fond_lieu", bg.id)
                .put("fond_nom", bg.name)
        }
        val identity = identity(i, pc)
        val dex = identity.dex
        if (dex != null) {
            val forme = identity.forme ?: GameMaster.formName(intOf(i, "form_id"))
            val costume = GameMaster.costumeName(intOf(i, "costume_id"))
            val femelle = i.optString("genre") == "femelle"
            val shinies = looks.takeLast(20).mapNotNull { decor.shiny(it.look, dex, forme, costume, femelle) }
            Log.d("PogodexDecor", "chromatique : ${shinies.size} lecture(s), moyenne " +
                "${"%.2f".format(shinies.map { it.first }.average())}, séparation ${shinies.firstOrNull()?.second}")
            // Separation is checked on the first reading only. For example, means of 0.7 and 0.4
            // average 0.55, which passes.
            if (shinies.size >= 2 && shinies[0].second >= 0.4f && shinies.map { it.first }.average() >= 0.5) {
                i.put("chromatique", true)
            }
        }
    }

}
