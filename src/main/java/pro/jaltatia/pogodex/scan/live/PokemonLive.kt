package pro.jaltatia.pogodex.scan.live

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.ArrayList
import java.util.HashSet
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.Fiche
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.Grid
import pro.jaltatia.pogodex.scan.Layout
import pro.jaltatia.pogodex.scan.Ocr
import pro.jaltatia.pogodex.scan.PlayerResources
import pro.jaltatia.pogodex.scan.Report
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.ScanKey
import pro.jaltatia.pogodex.scan.ScanServer
import pro.jaltatia.pogodex.scan.ScanSettings
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.Txt
import pro.jaltatia.pogodex.scan.Word
import pro.jaltatia.pogodex.scan.pokedex.Small
import pro.jaltatia.pogodex.scan.video.CaptureService

/**
 * Scan en direct des fiches Pokémon affichées à l'écran.
 */
internal class PokemonLive(private val app: Context, private val capture: CaptureService) {

    /** Une lecture du décor : son instant, une miniature de l'écran et le
     *  relevé de fond. */
    private class Seen(val at: Long, val low: Small, val look: Decor.Look) {
        var hit: Decor.Hit? = null
        /** Vrai une fois le fond tenté (même sans résultat). */
        var matched = false
    }

    // Données identifiantes d'une ligne (mémorisées pour le matching connu/nouveau).
    internal data class TopId(
        val ivs: List<Int>?,
        val name: String,
        val niveau: Double? = null,
        val pvMax: Int? = null,
        val poids: Double? = null,
        val taille: Double? = null,
    )

    // ---- État mutable ----
    private var atTop = false
    private var costumeId: Int? = null
    private var decorJob: Job? = null
    private var fixedOk = false
    private var formMisses = 0
    private var ident: TopId? = null
    private var info: JSONObject? = null
    private var match: KnownPokemon.Entry? = null // match connu/nouveau de l'entrée courante
    private var noLabel = 0
    private var page: Fiche.Assembler? = null
    private var pageLow: Small? = null
    private var pageSeq = 0
    /** Le PC lu est confirmé (cf. choosePc). */
    private var pcConfirmed = false
    private var saved = 0
    private var savedComplete = false
    private var savedKey: String? = null      // clé (sha1) du fichier déjà enregistré pour l'entrée courante
    private var serverInfo: JSONObject? = null
    private var serverJob: Job? = null
    private var serverShots = 0
    private var topAnchorY = 0

    private val ocr = Ocr()
    /** Analyseur de fiche ([Fiche]). */
    private val fiche = Fiche(ocr)

    private val known by lazy { KnownPokemon(app) }

    /** Ids dont l'enregistrement a été mis à jour. */
    private val updatedKeys = HashSet<String>()

    /** Mode Pokemod : pas de calcul local des IV. */
    private val pokemod = ScanSettings.pokemod(app)
    /** L'id de forme est attendu sur la fiche. */
    private val formIdExpected = pokemod

    /*
     * LinkedHashMap keeps the order in which each id first received a vote.
     */
    /** Votes des lectures successives par id de forme : le plus voté l'emporte. */
    private val formVotes = LinkedHashMap<Int, Int>()
    /** Votes des lectures de PC. */
    private val pcVotes = LinkedHashMap<Int, Int>()

    /** Interroger le serveur. */
    private val server = ScanServer.enabled(app)

    private val lock = Mutex()
    private val decor = Decor(app)
    private val decorLock = Any()
    private val seen = ArrayDeque<Seen>()
    /** Lectures de décor rattachées à la page en cours. */
    private val pageLooks = ArrayList<Seen>()

    /**
     * Boucle principale : charge les fonds en arrière-plan, puis traite les frames
     * stables sous [lock] jusqu'à l'arrêt ; à la sortie, les tâches de fond sont
     * annulées et la fiche en cours est finalisée.
     */
    suspend fun run() {
        LiveScan.directive(
            "Ouvrez la fiche d'un Pok\u00e9mon (sac \u2192 Pok\u00e9mon), puis faites-la d\u00e9filer jusqu'en bas",
            LiveBanner.Hint.WAIT
        )
        // Reading known.size here builds the lazy KnownPokemon before any frame is handled.
        Log.i(TAG, "${known.size} Pok\u00e9mon d\u00e9j\u00e0 connus")
        decorJob = LiveScan.background {
            // A failed load of the backgrounds is only logged, so sampleDecor still runs
            // afterwards.
            runCatching { decor.load() }.onFailure { Log.w(TAG, "fonds non charg\u00e9s", it) }
            sampleDecor()
        }
        try {
            // All three frame callbacks take [lock], so header rereads, restarts and frame
            // processing never run at the same time.
            LiveScan.stableFrames(
                capture,
                { 820 },
                { 2000 },
                { frame: Frame -> lock.withLock { if (!switched(frame)) rereadHeader() } },
                { lock.withLock { restart() } },
                { frame: Frame -> lock.withLock { process(frame) } }
            )
        } finally {
            // This runs whether the loop ends normally, throws or is cancelled. The background
            // jobs are cancelled before the current fiche is finalized.
            decorJob?.cancel()
            serverJob?.cancel()
            finalizeCurrent()
        }
    }

    /** Échantillonnage continu du décor, toutes les 100 ms, en parallèle de
     *  la lecture des fiches. */
    private suspend fun sampleDecor() {
        while (coroutineContext.isActive) {
            delay(SAMPLE_MS)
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
                        while (seen.first().at < s.at - SEEN_MS) seen.removeFirst()
                        // Rattachée à la page si l'écran ressemble à celui de la page.
                        val pl = pageLow
                        // attach runs only when a page exists and this screen looks like the
                        // page's, since && stops at the first false. It runs under decorLock, like
                        // every use of pageLooks.
                        pl != null && s.low.diff(pl, 700, 2_000) < LOW_SAME && attach(s)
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
        val (pagePoids, pageTaille) = pageBody()
        // Doubles are compared exactly. A screen showing 6.9 kg / 1.0 m against a page of 6.9 kg /
        // 0.7 m returns false, because the weight matches.
        return poids != null && taille != null && pagePoids != null && pageTaille != null &&
            poids != pagePoids && taille != pageTaille
    }

    /** Relit la fiche : si ses dimensions sont celles d'un autre Pokémon,
     *  la trame est retraitée et le résultat est vrai. */
    private suspend fun switched(f: Frame): Boolean {
        if (page == null || LiveScan.isPaused) return false
        val words = visibleWords(f)
        if (!otherBody(words)) return false
        process(f, words)
        return true
    }

    private fun restart() {
        Log.d(TAG, "relecture forcée : autre Pokémon")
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


    private fun attach(s: Seen): Boolean {
        // At most 40 readings are kept; the oldest goes first.
        if (pageLooks.size >= MAX_LOOKS) pageLooks.removeAt(0)
        pageLooks.add(s)
        val h = match(s)
        if (h != null) Log.d("PogodexDecor", "fond ${h.bg.name} ${"%.2f".format(h.score)} (écart ${"%.2f".format(h.margin)})")
        // Deux lectures concordantes, ou une seule assez sûre, suffisent ;
        // sinon on relit à la 3e, 8e et 15e lecture de la page.
        val nb = h?.let { hit -> pageLooks.count { it.hit?.bg === hit.bg } }
        // nb == 2 is exact, so agreement triggers an update once, on the second matching reading,
        // and not on later ones. For example, a single hit scoring 0.65 triggers at once.
        return nb == 2 || (h != null && nb == 1 && h.score >= Decor.BG_SURE) || pageLooks.size in RECHECK_AT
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
            for (s in seen) if (s.low.diff(low, 700, 2000) < LOW_SAME) attach(s)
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
            .filter { it.value.size >= 2 || it.value.max() >= Decor.BG_SURE }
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
            if (shinies.size >= 2 && shinies[0].second >= SHINY_SEP && shinies.map { it.first }.average() >= SHINY_MIN) {
                i.put("chromatique", true)
            }
        }
    }

    /**
     * Scan en direct d'une fiche Pokémon ([page]) — la machine d'états. [process] lit les mots d'une
     * trame et décide : « en attente / remontez en haut / capture ».
     */
    private suspend fun process(f: Frame, visible: List<Word>? = null) {
        val words = visible ?: visibleWords(f)
        // Stops here if cancelled, before any state of the page is touched.
        currentCoroutineContext().ensureActive()
        val labels = setOf("POIDS", "TAILLE", "POUSSIERES", "RECHARGER", "PURIFIER",
            "ATTRAPE", "BONBON(S)", "NOUVELLE")
        // Grille du mode Pokémon : on ne lit jamais.
        if (isGrid(words)) {
            LiveScan.directive(if (page == null) "En attente d'une fiche Pokémon…" else "En attente — rouvrez une fiche Pokémon", LiveBanner.Hint.WAIT)
            return
        }
        // Sans ancre, il faut au moins deux libellés de fiche pour continuer.
        val anchor = anchorOf(words, f)
        // Labels are counted once each, so the same label read twice does not make two.
        if (anchor == null && words.map { it.p }.toSet()
                .intersect(labels).size < 2) {
            LiveScan.directive(if (page == null) "En attente d'une fiche Pokémon…" else "En attente — rouvrez une fiche Pokémon", LiveBanner.Hint.WAIT)
            return
        }
        // Reset on every frame that gets this far; only the top-of-page paths below set it again.
        atTop = false
        // poids / taille différents de la fiche → autre Pokémon : on clôt la page en cours.
        if (otherBody(words)) {
            Log.d(TAG, "poids / taille différents : autre Pokémon")
            finalizeCurrent(); dropPage()
        }
        if (anchor != null) {
            noLabel = 0
            val id = topId(words, anchor)
            val assembler = page
            if (assembler == null || !same(ident, id)) {
                // Nouvelle fiche : l'assemblage reprend de zéro depuis le haut.
                val (g, gw, ga) = topGrab(f, anchor) ?: return
                Log.d(TAG, "nouvelle fiche : ${id.name} ${id.ivs}")
                ScanStats.inc("fiches")
                // The previous page is closed while ident still holds its identity.
                finalizeCurrent()
                ident = id
                debugTop(g, gw)
                page = fiche.Assembler(g, gw)
                newServerPage(); newDecorPage(f)
                topAnchorY = ga.y; atTop = true; savedKey = null; savedComplete = false
                match = null; pcVotes.clear(); pcConfirmed = false; formVotes.clear(); costumeId = null; formMisses = 0
                readHeader(g)
                update(); return
            }
            // Même fiche : IV fusionnés, champs manquants repris de la nouvelle lecture.
            ident = ident?.let { prev ->
                TopId(
                    mergeIvs(prev.ivs, id.ivs),
                    name = prev.name.ifEmpty { id.name },
                    niveau = prev.niveau ?: id.niveau, pvMax = prev.pvMax ?: id.pvMax,
                    poids = prev.poids ?: id.poids, taille = prev.taille ?: id.taille,
                )
            }
            // Ancre revenue à sa place : on est en haut de la fiche.
            if (abs(anchor.y - topAnchorY) <= ScanConfig.topTolerance) {
                atTop = true; rereadHeader(); return
            }
            if (anchor.y > topAnchorY) {      // même fiche, vue décalée vers le bas
                val (g, gw, ga) = topGrab(f, anchor) ?: return
                page = assembler.rebase(g, gw); newServerPage()
                topAnchorY = ga.y; atTop = true; readHeader(g)
                update(); return
            }
        }
        val current = page
        if (current == null) {
            // Aucune page engagée : un PV sous le bandeau sans IV lisibles trahit l'absence d'étiquette Pokémod.
            val pv = words.firstOrNull { it.p == "PV" && it.y > LiveScan.bannerBottom + 200 }
            // Counts consecutive frames only; any frame failing the test resets it to 0.
            noLabel = if (pokemod && pv != null && words.none { Grid.IVS_RE.containsMatchIn(it.text) }) noLabel + 1 else 0
            if (noLabel >= NO_LABEL_ALERT) {
                LiveScan.directive("Pas d'étiquette Pokémod sur la fiche : décochez « J'utilise Pokémod » (Profil › Scanner) puis relancez le scan",
                    LiveBanner.Hint.ALERT)
                return
            }
            LiveScan.directive("Remontez en haut de la fiche pour commencer sa lecture ↑", LiveBanner.Hint.UP)
            return
        }
        if (current.add(f, words)) { update(); return }
        // Un mot déjà lu (4 lettres ou plus) : la trame recouvre la page, on attend la suivante.
        if (current.shots.size != 1 && words.any { w -> current.words.any { it.p == w.p && it.p.length >= 4 } }) return
        LiveScan.directive("Faites défiler plus doucement, ou remontez en haut de la fiche ↑", LiveBanner.Hint.UP)
    }

    /** Nouvelle page : annule le travail serveur en cours et oublie sa réponse. */
    private fun newServerPage() { pageSeq++; serverJob?.cancel(); serverInfo = null; serverShots = 0 }

    /** Lance l'analyse serveur des captures de la page ; la réponse n'est retenue que pour la même page. */
    private fun requestServer(p: Fiche.Assembler) {
        // The page number is captured now and compared under the lock, so a reply that arrives
        // after the page changed is dropped.
        val seq = pageSeq
        // A copy of the shots is sent, so captures added to the page later do not change this
        // request.
        val shots = p.shots.toList()
        // The form with the most votes is sent; with no votes it is null.
        val formId = formVotes.maxByOrNull { it.value }?.key
        serverShots = shots.size
        // Only the latest request for the page is kept; an earlier one still running is cancelled.
        serverJob?.cancel()
        serverJob = LiveScan.background {
            val t0 = SystemClock.uptimeMillis()
            val body = ScanServer.analyse(app, shots, formId)
            ScanStats.inc(if (body != null) "serveur_ok" else "serveur_echecs")
            // On failure the previous server reply, if any, stays in place and only the failure is
            // counted.
            if (body == null) return@background
            ScanStats.inc("serveur_ms", SystemClock.uptimeMillis() - t0)
            lock.withLock {
                if (seq != pageSeq) return@withLock          // page passée entre‑temps
                serverInfo = body
                // The server PC is used only when present and not null, as one more vote.
                if (!body.isNull("pc")) vote(body.getInt("pc"))
                update()
            }
        }
    }

    /**
     * Recapture le haut de la fiche (frame nettoyée si possible, sinon [f]), relit l'OCR et
     * vérifie que l'ancre n'a pas bougé par rapport à [anchor].
     * Renvoie null sur une grille ou si l'écran a bougé.
     */
    private suspend fun topGrab(f: Frame, anchor: Word): Triple<Frame, List<Word>, Word>? {
        val frame = LiveScan.cleanGrab(capture) ?: f
        val words = ocr.words(frame.bmp)
        if (isGrid(words)) return null
        val found = anchorOf(words, frame)
        if (found != null && abs(found.y - anchor.y) <= ScanConfig.topTolerance) {
            return Triple(frame, words, found)
        }
        Log.d(TAG, "haut de fiche : l'\u00e9cran a boug\u00e9 pendant la capture, nouvel essai")
        return null
    }

    private fun debugTop(f: Frame, words: List<Word>) {
        // Any failure while writing the debug dump is swallowed.
        runCatching {
            val dir = app.getExternalFilesDir("debug") ?: return
            dir.mkdirs()
            FileOutputStream(File(dir, "live_top.jpg")).use { f.bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            File(dir, "live_top_mots.json").writeText(JSONArray(words.map { it.toJson() }).toString(0))
        }
    }

    private fun isGrid(words: List<Word>): Boolean {
        // Three or more IV matches means a grid of several entries rather than one sheet.
        return words.count { Grid.IVS_RE.containsMatchIn(it.text) } >= 3
    }

    private suspend fun anchorOf(words: List<Word>, f: Frame): Word? {
        if (!pokemod) {
            return words.firstOrNull { it.p == "PV" && it.y in Layout.pvBand(f) }
        }
        val band = Layout.ivBand(f)
        val direct = words.firstOrNull { Grid.IVS_RE.containsMatchIn(it.text) && it.y in band }
        if (direct != null) return direct
        // A screen with no "PV" word is not a sheet, so the second OCR pass is skipped.
        if (words.none { it.p == "PV" }) return null
        // Bande des IV manquée par l'OCR plein écran : relecture ciblée de cette bande
        val sub = Rect(100, maxOf(0, band.first), 900, minOf(f.height, band.last + 60))
        return ocr.words(f.bmp, sub, 2)
            .firstOrNull { Grid.IVS_RE.containsMatchIn(it.text) && it.y in band }
    }

    private fun topId(words: List<Word>, a: Word): TopId {
        val lines = words.filter { if (pokemod) (it.y - a.y) in 100..230 else abs(it.y - a.y) < 15 }
        // Words are joined left to right with spaces removed, so "123 / 456 PV" split across words
        // still matches. Group 2 is the max HP.
        val pv = ("""(\d{1,4})/(\d{1,4})PV""").toRegex().find(lines.sortedBy { it.x }.joinToString("") { it.text }.replace(" ", ""))
            ?.groupValues?.get(2)?.toIntOrNull()
        val (poids, taille) = fiche.bodySize(words)

        if (!pokemod) {
            val rough = words.filter {
                val above = a.y - it.y
                above in 60..330 && it.x in 121..879 && it.h >= 28
            }
            // Le nom est la ligne aux mots les plus hauts
            val roughName = Txt.lines(rough)
                .maxByOrNull { line -> line.words.maxOf { it.h } }
                ?.words.orEmpty().joinToString("") { it.p }
                .filter { it.isLetter() }
            return TopId(ivs = null, name = roughName, pvMax = pv, poids = poids, taille = taille)
        }

        val nearIv = words.filter { abs(it.y - a.y) < 30 && it.x < 900 }
        val label = Grid.parseLabel(nearIv.plus(a).distinct().sortedBy { it.x })
        val nameRough = words.filter {
            val above = a.y - it.y
            above in 41..139 && it.x in 121..879 && it.h > 35
        }
        val nameLetters = nameRough.joinToString("") { it.p }.filter { it.isLetter() }
        return TopId(ivs = label.ivs, name = nameLetters, niveau = label.niveau, pvMax = pv, poids = poids, taille = taille)
    }

    private fun same(a: TopId?, b: TopId): Boolean {
        val base = a ?: return false
        // Weight and height decide when both are read on both sides. If both match, it is the same
        // Pokémon. If both differ, it is not. If only one differs, the other fields decide.
        if (base.poids != null && b.poids != null && base.taille != null && b.taille != null) {
            if (base.poids == b.poids && base.taille == b.taille) return true
            if (base.poids != b.poids && base.taille != b.taille) return false
        }
        if (base.ivs != null && b.ivs != null && base.ivs != b.ivs) {
            // Differing IVs are tolerated only as a likely OCR slip, and only when both names
            // exist to confirm the match.
            if (base.name.isEmpty() || b.name.isEmpty() || !ivsClose(base.ivs, b.ivs)) return false
        }
        if (base.niveau != null && b.niveau != null && base.niveau != b.niveau) return false
        if (base.pvMax != null && b.pvMax != null && base.pvMax != b.pvMax) return false
        if (base.name.isNotEmpty() && b.name.isNotEmpty())
            // The allowed distance is max(1, shorter length / 4). For example, two 8-letter names
            // may differ by 2.
            return base.name == b.name || distance(base.name, b.name) <= maxOf(1, minOf(base.name.length, b.name.length) / 4)
        // Without names, the IVs must be equal and either the level or the max HP must match and
        // be non-null.
        return base.ivs == b.ivs && ((base.niveau != null && base.niveau == b.niveau) || (base.pvMax != null && base.pvMax == b.pvMax))
    }

    /** Vrai si les IV ne diffèrent que par un chiffre en trop ou en moins sur une seule valeur. */
    private fun ivsClose(a: List<Int>, b: List<Int>): Boolean {
        if (a.size != b.size) return false
        val diff = a.indices.filter { a[it] != b[it] }
        if (diff.size != 1) return diff.isEmpty()
        val sa = a[diff[0]].toString()
        val sb = b[diff[0]].toString()
        // Only a single differing value counts, and one must be the other with a digit added or
        // lost. For example, 1 versus 15 is close, while 14 versus 15 is not.
        return sa.length != sb.length && (sa in sb || sb in sa)
    }

    private fun mergeIvs(a: List<Int>?, b: List<Int>?): List<Int>? = when {
        // Per position, the value with more digits wins; on a tie `a` is kept.
        a != null && b != null && a.size == b.size ->
            a.zip(b) { x, y -> if (y.toString().length > x.toString().length) y else x }
        else -> a ?: b
    }

    /** Distance de Levenshtein entre deux chaînes. */
    private fun distance(a: String, b: String): Int {
        var prev = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val cur = IntArray(b.length + 1); cur[0] = i
            for (j in 1..b.length) {
                val c = if (a[i - 1] == b[j - 1]) 0 else 1
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + c)
            }
            prev = cur
        }
        return prev[b.length]
    }

    private fun vote(pc: Int) {
        pcVotes[pc] = (pcVotes[pc] ?: 0) + 1
    }

    /** CP, ID de forme et costume du header, votes indépendants. */
    private suspend fun readHeader(frame: Frame) {
        val pc = fiche.headerCp(frame)
        pc?.let { vote(it) }
        // Once any form id has been voted, forms keep being read even when none was expected.
        if (!formIdExpected && formVotes.isEmpty()) return
        val h = fiche.headerForm(frame)
        h?.formId?.let { formVotes[it] = (formVotes[it] ?: 0) + 1 }
        h?.costumeId?.let { costumeId = it }
        // A miss counts only frames where the CP was read but the form id was not.
        if (pc != null && h?.formId == null) formMisses++
    }

    private val formConfirmed get() = (formVotes.values.maxOrNull() ?: 0) >= 2

    /** Relit le header tant que le CP ou l'ID de forme reste à confirmer. */
    private suspend fun rereadHeader() {
        // `&&` binds tighter than `||`. The reread stops with no page, when not at the top, or
        // once the CP is confirmed and the form is settled: not expected, confirmed, two misses,
        // or the read cap reached.
        if (page == null || !atTop || pcConfirmed &&
            (!formIdExpected || formConfirmed || formMisses >= 2 ||
                formVotes.values.sum() >= ScanConfig.maxPcReads)) return
        val frame = LiveScan.cleanGrab(capture) ?: return
        readHeader(frame)
        update()
    }

    /** CP recalculé depuis les IV et le niveau (GameMaster), seulement en pokemod. */
    private fun calculatedPc(données: JSONObject): Int? {
        // Returns null when the level was deduced rather than read.
        if (!pokemod || données.optBoolean("niveau_deduit") || !données.has("niveau") || données.isNull("niveau")) return null
        val ivs = données.optJSONArray("ivs")?.takeIf { it.length() == 3 }
            ?.let { (0..2).map(it::getInt) } ?: return null
        val id = identity(données)
        return id.dex?.let { GameMaster.pokemonOf(it, id.forme) }
            ?.let { GameMaster.cp(it, ivs, données.getDouble("niveau")) }
    }

    private fun identity(données: JSONObject, pc: Int? = null, pvMax: Int? = intOf(données, "pv_max")): GameMaster.Identity =
        identityOf(données, pc, pvMax)

    /** Unique variante OCR du PC qui rend l'identité cohérente, sinon null. */
    private fun corrected(données: JSONObject, pc: Int): Int? {
        val demande = identity(données, pc)
        val ok: (GameMaster.Identity) -> Boolean = when {
            demande.pcOk != null -> { it -> it.pcOk == true }
            demande.coherent == false -> { it -> it.coherent == true }
            else -> return null
        }
        // Zero or several matching variants both give null, so an ambiguous correction is never
        // applied.
        return GameMaster.ocrVariants(pc).filter { ok(identity(données, it)) }.singleOrNull()
    }

    /** Choisit le PC parmi les votes ; le booléen indique s'il est tenu pour confirmé. */
    private fun choosePc(données: JSONObject): Pair<Int?, Boolean> {
        // Most votes first; on a tie the larger CP wins.
        val votes = pcVotes.entries.sortedWith(
            compareByDescending<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })
        votes.firstOrNull { identity(données, it.key).pcOk == true }?.let {
            données.remove("pc_calcule")
            return it.key to true
        }
        calculatedPc(données)?.let { corrige ->
            if (pcVotes.keys.all { corrige.toString().contains(it.toString()) }) {
                données.put("pc_calcule", true)
                return corrige to true
            }
        }
        données.remove("pc_calcule")
        val top = votes.firstOrNull() ?: return null to false
        val totalVotes = pcVotes.values.sum()
        // A correction is only tried once the same reading has come back at least twice.
        val correctable = top.value >= 2
        val correction = if (correctable) corrected(données, top.key) else null
        if (correction == null) {
            // l'état ne peut se baser que sur le vote
            données.remove("pc_corrige")
            // Without a correction, a reading counts as confirmed only if the identity gives no
            // verdict and the votes reach the threshold, or if the read cap is reached.
            return top.key to ((identity(données, top.key).pcOk == null && top.value >= ScanConfig.pcVotesUnchecked) ||
                    totalVotes >= ScanConfig.maxPcReads)
        }
        if (!données.has("pc_corrige")) {
            ScanStats.inc("pc_corriges")
        }
        // The raw reading is stored while the corrected value is returned.
        données.put("pc_corrige", top.key)
        return correction to true
    }

    /**
     * Analyse la page courante, fusionne les lectures (serveur, précédentes, votes),
     * complète les champs déduits, puis met à jour le bandeau.
     */
    private suspend fun update() {
        val asm = page ?: return
        coroutineContext.ensureActive()
        // Temps de l'analyse, pour les statistiques.
        val t0 = SystemClock.uptimeMillis()
        // On a parse failure the method returns before the stats and before info is touched, so
        // the previous merged reading stays as it was.
        val i: JSONObject
        try {
            i = fiche.parse(asm)
        } catch (e: Throwable) {
            // L'analyse peut échouer : on l'affiche au lieu de bloquer le scan.
            LiveScan.directive("Lecture impossible : " + e.message, LiveBanner.Hint.ALERT)
            return
        }
        Log.d(TAG, "analyse de la fiche : " +
            (SystemClock.uptimeMillis() - t0) + " ms (" + asm.shots.size + " image(s))")
        ScanStats.inc("analyses")
        ScanStats.inc("analyses_ms", SystemClock.uptimeMillis() - t0)
        // Les champs lus par le serveur priment (sauf le PC).
        serverInfo?.let { si -> for (k in si.keys()) if (k != "pc" && !si.isNull(k)) i.put(k, si.get(k)) }
        if (serverInfo != null) i.put("lecture_serveur", true)
        // Interrogation serveur : relancée à chaque nouvelle image.
        if (server && asm.shots.size != serverShots) requestServer(asm)
        // Complément par les lectures précédentes.
        info?.let { partial -> for (k in partial.keys()) if (!i.has(k) || i.isNull(k)) i.put(k, partial.get(k)) }
        // Id de forme : le plus voté des lectures.
        formVotes.entries.maxByOrNull { it.value }?.let {
            i.put("form_id", it.key)
            i.remove("form_brut")
        }
        // Costume, s'il a été lu.
        costumeId?.let { i.put("costume_id", it) }
        // These names shadow the pcConfirmed property; the next assignment writes the result back
        // to it.
        val (pc, pcConfirmed) = choosePc(i)
        // PC retenu et sa confirmation.
        this.pcConfirmed = pcConfirmed
        pc?.let { i.put("pc", it) }
        // Niveau max : niveau 50, ou fiche datée sans bouton RECHARGER ni coût de recharge.
        val nv = i.optDouble("niveau", 0.0)
        if (nv >= 50) i.put("niveau_max", true)
        else if (i.has("date")) {
            // A visible RECHARGER button rules out max level even without a recharge cost.
            if (asm.words.any { it.p.startsWith("RECHARGER") }) i.remove("niveau_max")
            else if (!i.has("cout_recharge_poussieres")) i.put("niveau_max", true)
            else i.remove("niveau_max")
        } else i.remove("niveau_max")
        checkCosts(i, pc)
        // Types non lus : repli sur le GameMaster, marqué comme déduit.
        val ty = i.optJSONArray("types")
        if (ty == null || ty.length() <= 0) {
            identity(i, pc).types?.let { i.put("types", JSONArray(it)).put("types_deduits", true) }
        }
        // Id de forme attendu mais non lu : espèce à forme unique, ou, après plusieurs
        // échecs, forme normale de l'espèce si les types lus concordent.
        if (formIdExpected && (!i.has("form_id") || i.isNull("form_id"))) {
            val idn = identity(i, pc)
            val dex = idn.dex
            if (dex != null && GameMaster.formCount(dex) <= 1) {
                // Une seule forme : rien à décoder.
                i.put("form_absent", true)
            } else if (dex != null && formMisses >= 2) {
                var nf = GameMaster.normalForm(dex)
                if (nf != null) {
                    i.optJSONArray("types")?.let { ta ->
                        val lu = (0 until ta.length()).map { Txt.plain(ta.getString(it)) }.toSet()
                        if (lu.isNotEmpty() && !i.optBoolean("types_deduits")
                            && GameMaster.pokemon.first { it.forme == nf }.types
                                .map { Txt.plain(it) }.toSet() != lu) nf = null
                    }
                }
                // A form already known from identity takes precedence over the normal form.
                GameMaster.formIdOf(idn.forme ?: nf)?.let { fid ->
                    // Forme déduite : marquée comme telle.
                    i.put("form_id", fid).put("form_deduit", true)
                }
            }
        }
        // Genre non lu : déduit du GameMaster quand l'espèce le fixe.
        if (i.isNull("genre") || !i.has("genre")) {
            GameMaster.genderOf(identity(i, pc).dex)?.let { g ->
                when (g) {
                    "asexue" -> i.put("genre_asexue", true)
                    "male", "femelle" -> i.put("genre", g).put("genre_deduit", true)
                }
            }
        }
        // PC toujours non confirmé après le nombre maximal de lectures : à vérifier.
        if (!pcConfirmed && pc != null && pcVotes.values.sum() >= ScanConfig.maxPcReads)
            i.put("pc_a_verifier", true)
        // IV : calcul local, sauf en mode Pokemod.
        if (!pokemod) computeIvs(i, pc)
        decorInfo(i, pc)
        info = i
        LiveScan.lastInfo = i
        // Puces : la puce d'espèce ne remplace les champs fixes (forme, nom, IV, sexe,
        // poids/taille, types, capture) qu'une fois tous lus.
        val chipsList = chipsOf(i, pc, pcConfirmed)
        // All fixed chips must be in FIXED state. Only then does one species chip replace them.
        val fixedMissing = chipsList.filter { it.first in FIXED_LABELS && it.second != LiveBanner.Chip.FIXED }
        fixedOk = fixedMissing.isEmpty()
        val chips = if (fixedOk)
            listOf(speciesChip(i, pc)) + chipsList.filter { it.first !in FIXED_LABELS }
        else chipsList
        LiveScan.chips(chips)
        // Ressources du joueur, au passage ; un échec n'interrompt pas l'analyse.
        runCatching {
            PlayerResources.update(app, i, identity(i, pc).dex, System.currentTimeMillis())
        }
        // Only labels starting with "IV " (with a space) are excluded, so the "IV" chip itself
        // still counts as missing.
        val missing = chipsList
            .filter { it.first !in RESOURCE_LABELS && !it.first.startsWith("IV ") &&
                (it.second == LiveBanner.Chip.MISSING || it.second == LiveBanner.Chip.PENDING) }
            .map { it.first }
        // Plus rien ne manque (hors ressources et IV) : enregistrement automatique.
        if (missing.isEmpty()) save(i, complete = true)
        // Ligne d'état : nom, PC, IV et statut ; compteurs d'enregistrements.
        val status = listOfNotNull(
            strOf(i, "nom_affiche"),
            i.takeUnless { it.isNull("pc") }?.let { "PC " + it.get("pc") },
            i.takeIf { it.has("iv_pct") && !it.isNull("iv_pct") }?.let { it.get("iv_pct").toString() + " %" },
            knownStatus(i, pc)
        )
        // For example, "3 enreg. · 2 màj", or just "3 enreg." when no record was updated.
        LiveScan.header(status.joinToString(" · "), !fixedOk,
            "$saved enreg." + if (updatedKeys.isEmpty()) "" else " · ${updatedKeys.size} màj")
        // Directive : fiche complète, champs du bas à lire, ou lecture du haut de la fiche.
        val directive = when {
            missing.isEmpty() -> "✓ Tout est lu — passez au Pokémon suivant →" to LiveBanner.Hint.DONE
            // Bottom fields are asked for before top ones. This branch sets its own directive and
            // returns, so the header above is already shown.
            missing.any { it !in TOP_LABELS } -> {
                LiveScan.directive("Faites défiler vers le bas ↓", LiveBanner.Hint.DOWN); return
            }
            // Only top-of-sheet fields are missing here, so the hint depends on whether the view
            // is already at the top.
            atTop -> "Restez en haut de la fiche : lecture en cours" to LiveBanner.Hint.WAIT
            else -> "Remontez en haut de la fiche ↑" to LiveBanner.Hint.UP
        }
        LiveScan.directive(directive.first, directive.second)
    }

    // Works out IV combinations, level and cost corrections, and the chips shown on a
    // live Pokemon banner.
    /**
     * Moteur IV : intersecte les combos des niveaux encore possibles (niveau
     * direct si on l'a, sinon les niveaux du coût de recharge, ou [50, 51] si
     * niveau max), puis resserre par l'empreinte (genre/poids/taille) via
     * [known]. Ne touche pas des ivs lus à l'écran (ivs_calcules les distingue).
     */
    private fun computeIvs(json: JSONObject, pc: Int?) {
        // Returns only when ivs were read on screen: present, non-null and not flagged
        // ivs_calcules. Computed ivs are recomputed on every call.
        if (json.has("ivs") && !json.isNull("ivs") && !json.optBoolean("ivs_calcules")) return
        val pvMax = intOf(json, "pv_max")
        // Identité (espèce, forme) → sa fiche dans le GM.
        val ident = identity(json, pc)
        val pokemon = ident.dex?.let { GameMaster.pokemonOf(it, ident.forme) }
        // Niveau : direct si connu et non déduit, sinon les niveaux des coûts de
        // recharge, sinon 50/51 si niveau max.
        val niveauDirect = if (json.has("niveau") && !json.isNull("niveau")
            && !json.optBoolean("niveau_deduit")) json.optDouble("niveau") else null
        // Order of precedence: a level read directly, then the levels matching both power-up
        // costs, then 50 and 51 when niveau_max is set. A deduced level is ignored here, so an
        // earlier guess cannot narrow the search.
        val niveaux = niveauDirect?.let { listOf(it) }
            ?: GameMaster.levelsFromCosts(intOf(json, "cout_recharge_poussieres"),
                intOf(json, "cout_recharge_bonbons"))?.levels?.takeIf { it.isNotEmpty() }
            ?: if (json.optBoolean("niveau_max")) listOf(50.0, 51.0) else null
        // Any missing input stops here and leaves the existing iv_combos and ivs untouched.
        if (pokemon == null || pc == null || pvMax == null || niveaux == null) return
        // Chanceux fixe les 3 stats à 12–15 : écarter tout combo où une stat
        // est en dessous.
        val plancher = if (json.optBoolean("chanceux")) 12 else 0
        var combos = GameMaster.ivCombos(pokemon, pc, pvMax, niveaux)
            .filter { minOf(it.atk, minOf(it.def, it.sta)) >= plancher }
        // Aucun combo sans niveau lu : le coût en poussières lu par l'OCR est
        // peut-être faux. Si une seule variante donne des combos, on la retient
        // et l'ancienne valeur est gardée dans poussieres_corrigees.
        val dustCost = intOf(json, "cout_recharge_poussieres")
        // The dust correction runs only when the level was not read directly, because a read level
        // makes the dust cost irrelevant.
        if (combos.isEmpty() && niveauDirect == null && dustCost != null) {
            val candidates = GameMaster.dustVariants(dustCost).mapNotNull { cand ->
                val nv = GameMaster.levelsFromCosts(cand, null)?.levels
                    ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val c = GameMaster.ivCombos(pokemon, pc, pvMax, nv)
                    .filter { minOf(it.atk, minOf(it.def, it.sta)) >= plancher }
                if (c.isNotEmpty()) cand to c else null
            }
            // More than one working variant is treated as ambiguous, and nothing is corrected.
            val corrige = candidates.singleOrNull()
            if (corrige != null) {
                val (cand, c) = corrige
                combos = c
                // poussieres_corrigees keeps the value first read, so the stat counts each Pokemon
                // once.
                if (!json.has("poussieres_corrigees")) // ne compte que si le champ n'était pas déjà là
                    ScanStats.inc("poussieres_corrigees")
                json.put("cout_recharge_poussieres", cand)
                    .put("poussieres_corrigees", dustCost)
            }
        }
        // Empreinte (genre, poids, taille) : une fiche connue resserre les
        // combos, sans jamais les vider.
        val poids = json.optDouble("poids_kg").takeUnless { it.isNaN() }
        val taille = json.optDouble("taille_m").takeUnless { it.isNaN() }
        val profile = known.match(ident.dex,
            if (json.isNull("genre")) null else json.optString("genre"),
            poids, taille, null)
        // The profile filter applies only if at least one combo survives it. An empty intersection
        // keeps the wider list.
        profile?.combos?.let { knownCombos -> combos.filter { it.ivs in knownCombos }
            .takeIf { it.isNotEmpty() }?.let { combos = it } }
        // Fiche aux IV connus : on ne garde que ce combo s'il figure parmi les candidats.
        profile?.ivs?.let { iv -> combos.filter { it.ivs == iv }
            .takeIf { it.isNotEmpty() }?.let { combos = it } }
        // Aucun combo cohérent : on n'invente rien.
        if (combos.isEmpty()) {
            // With no iv_combos, ivChip returns null and the IV chip disappears.
            json.remove("iv_combos")
            return
        }
        json.put("iv_combos", JSONArray(combos.map { it.toString() }))
            .put("ivs_calcules", true)
        // Combos can differ only by level and still share one IV triple. In that case they all
        // share one pct, so combos[0] is representative.
        val distinct = combos.map { it.ivs }.distinct().singleOrNull()
        if (distinct != null) {
            // IV uniques : certitude.
            if (!json.has("ivs") || json.isNull("ivs"))
                ScanStats.inc("ivs_calcules")
            json.put("ivs", JSONArray(distinct)).put("iv_pct", combos[0].pct)
            // Stale range keys are removed so that ivChip cannot mix an exact value with an old
            // range.
            json.remove("iv_pct_min"); json.remove("iv_pct_max")
        } else {
            // Plusieurs IV possibles : plage de pourcentages.
            json.remove("ivs")
            json.remove("iv_pct")
            json.put("iv_pct_min", combos.minOf { it.pct })
                .put("iv_pct_max", combos.maxOf { it.pct })
        }
        // Niveau unique parmi les combos : posé comme déduit.
        combos.map { it.level }.distinct().singleOrNull()?.let { niveau ->
            if (!json.has("niveau") || json.isNull("niveau") || json.optBoolean("niveau_deduit"))
                json.put("niveau", niveau).put("niveau_deduit", true)
        }
    }

    /**
     * Vérification de cohérence. PV max incohérents : on cherche une variante
     * OCR qui rend l'identité cohérente. Puis niveau déduit si absent, et
     * qualité (chanceux, obscur, purifié) déduite des coûts quand un seul état
     * les explique.
     */
    private fun checkCosts(json: JSONObject, pc: Int?) {
        val pvMax = intOf(json, "pv_max")
        // pv_corrige marks a correction already done, so the value is never corrected twice.
        if (pvMax != null && !json.has("pv_corrige")) {
            if (identity(json, pc).coherent == false) {
                // Garde d'unicité : on n'écrit QUE si UNE seule variante rend
                // l'identité cohérente. S'il y en a plusieurs, on ne corrige pas.
                val trouvee = GameMaster.ocrVariants(pvMax)
                    .singleOrNull { identity(json, pc, it).coherent == true }
                if (trouvee != null) {
                    // pv follows pv_max only when the two were equal, that is, at full health.
                    if (intOf(json, "pv") == pvMax) json.put("pv", trouvee)
                    json.put("pv_max", trouvee).put("pv_corrige", pvMax) // ancienne valeur gardée dans pv_corrige
                    ScanStats.inc("pv_corriges")
                }
            }
        }
        // Niveau affiché absent : un identité cohérente en donne un à poser.
        val id = identity(json, pc)
        if (id.niveauDeduit && (!json.has("niveau") || json.isNull("niveau")))
            json.put("niveau", id.niveau).put("niveau_deduit", true)
        // The early return also skips the CHANCEUX deduction below.
        if (json.optString("obscur_purifie") == "obscur")
            return // déjà obscur : rien à déduire
        // Qualité déduite des coûts : seulement si un seul état les explique.
        when (id.costStates.singleOrNull()) {
            GameMaster.CostState.CHANCEUX -> json.put("chanceux", true)
            GameMaster.CostState.OBSCUR -> if (!json.has("obscur_purifie")) json.put("obscur_purifie", "obscur")
            GameMaster.CostState.PURIFIE -> if (!json.has("obscur_purifie")) json.put("obscur_purifie", "purifie")
            GameMaster.CostState.CHANCEUX_PURIFIE -> {
                json.put("chanceux", true)
                if (!json.has("obscur_purifie")) json.put("obscur_purifie", "purifie")
            }
            else -> {}
        }
    }

    private fun ivChip(json: JSONObject): Pair<String, LiveBanner.Chip>? {
        // A missing iv_combos array means nothing was computed, and no IV chip is shown.
        val n = json.optJSONArray("iv_combos")?.length() ?: return null
        // IV certains : pourcentage exact ; sinon plage et nombre de combos.
        if (json.has("ivs") && !json.isNull("ivs"))
            return "IV ${json.optInt("iv_pct")} %" to LiveBanner.Chip.FOUND
        val mn = json.optInt("iv_pct_min"); val mx = json.optInt("iv_pct_max")
        // For example, min 82 and max 82 with 3 combos gives "IV 82 % (3)". Min 80 and max 91
        // gives "IV 80–91 % (3)".
        val plage = if (mn == mx) "IV $mn" else "IV $mn–$mx"
        return "$plage % ($n)" to LiveBanner.Chip.PENDING
    }

    /** Espèce à méga X/Y (dex dans [MEGA_XY]) ou énergie Y lue. */
    private fun megaXY(json: JSONObject, pc: Int?): Boolean {
        val dex = identity(json, pc).dex
        // A present mega_energie_y key counts for any species, even when its value is null.
        return (dex != null && dex in MEGA_XY) || json.has("mega_energie_y")
    }

    /** L'espèce a au moins une méga au GM. */
    private fun megaPossible(json: JSONObject, pc: Int?): Boolean {
        val id = identity(json, pc)
        val dex = id.dex ?: return false
        // Comparing with true turns an unknown form into false.
        return GameMaster.pokemonOf(dex, id.forme)?.megas?.isNotEmpty() == true
    }

    /** Espèce + suffixe ♂/♀. */
    private fun speciesChip(json: JSONObject, pc: Int?): Pair<String, LiveBanner.Chip> {
        // An empty name still yields a chip, possibly showing only the gender sign.
        val nom = identity(json, pc).nom ?: strOf(json, "nom_affiche") ?: ""
        val suffixe = when (json.optString("genre")) { "male" -> " ♂"; "femelle" -> " ♀"; else -> "" }
        return ("$nom$suffixe") to LiveBanner.Chip.FIXED
    }

    /** Clé présente et non nulle, tableau non vide, texte non vide. */
    private fun isFound(json: JSONObject, key: String): Boolean {
        if (!json.has(key) || json.isNull(key)) return false
        val v = json.opt(key)
        if (v is JSONArray && v.length() == 0) return false
        // Numbers and objects pass through their text form, so only an empty string fails here.
        return json.optString(key).isNotEmpty()
    }

    private fun fixedChip(label: String, found: Boolean) =
        label to (if (found) LiveBanner.Chip.FIXED else LiveBanner.Chip.MISSING)
    private fun foundChip(label: String, found: Boolean) =
        label to (if (found) LiveBanner.Chip.FOUND else LiveBanner.Chip.MISSING)

    private fun chipsOf(
        json: JSONObject,
        pc: Int?,
        pcConfirmed: Boolean,
    ): List<Pair<String, LiveBanner.Chip>> = listOf(
        // 0 · form_id (si attendu)
        if (!formIdExpected) null else fixedChip("formID", isFound(json, "form_id") || json.optBoolean("form_absent")),
        // 1 · Nom
        fixedChip("Nom", isFound(json, "nom_affiche")),
        // 2 · IV (Pokémod uniquement)
        if (pokemod) fixedChip("IV", isFound(json, "ivs")) else null,
        // 3 · Sexe (♂/♀ — via genre, ou asexué)
        fixedChip("♂/♀", isFound(json, "genre") || json.optBoolean("genre_asexue")),
        // 4 · Poids
        fixedChip("Poids", isFound(json, "poids_kg")),
        // 5 · Taille
        fixedChip("Taille", isFound(json, "taille_m")),
        // 6 · Types
        fixedChip("Types", isFound(json, "types")),
        // 7 · Capture (« Capturé »)
        fixedChip("Capture", isFound(json, "date")),
        // 8 · PC — manquant, confirmé ou en attente
        "PC" to when {
            // A missing PC outranks pcConfirmed.
            pc == null -> LiveBanner.Chip.MISSING
            pcConfirmed -> LiveBanner.Chip.FOUND
            else -> LiveBanner.Chip.PENDING
        },
        // 9 · Niveau (Pokémod, ou si lu)
        foundChip("Niveau", isFound(json, "niveau")).takeIf { pokemod || isFound(json, "niveau") },
        // 10 · IV calculés (hors Pokémod)
        ivChip(json).takeIf { !pokemod },
        // 11 · PV
        foundChip("PV", isFound(json, "pv_max")),
        // 12 · Recharge (coût en poussières, sauf niveau max)
        foundChip("Recharge", isFound(json, "cout_recharge_poussieres"))
            .takeIf { !json.optBoolean("niveau_max") },
        // 13 · Attaques
        foundChip("Attaques", isFound(json, "attaque_rapide")),
        // 14–15 · Obscur / Purifié
        ("Obscur" to LiveBanner.Chip.FOUND)
            .takeIf { json.optString("obscur_purifie") == "obscur" },
        ("Purifié" to LiveBanner.Chip.FOUND)
            .takeIf { json.optString("obscur_purifie") == "purifie" },
        // 16 · Chanceux
        ("Chanceux" to LiveBanner.Chip.FOUND).takeIf { json.optBoolean("chanceux") },
        // 17 · Meilleur ami
        ("Meilleur ami" to LiveBanner.Chip.FOUND).takeIf { json.optBoolean("meilleur_ami") },
        // 18 · Chromatique
        ("Chromatique" to LiveBanner.Chip.FOUND).takeIf { json.optBoolean("chromatique") },
        // 19 · Fond (nom abrégé au-delà de 22 caractères)
        strOf(json, "fond_nom")?.let {
            // The result is at most 22 characters: 21 kept plus the ellipsis. A 30-character name
            // becomes 21 characters followed by "…".
            val c = if (it.length > 22) it.take(21) + "…" else it
            ("Fond $c") to LiveBanner.Chip.FOUND
        },
        // 20–21 · Bonbons + Bonbons L
        foundChip("Bonbons", isFound(json, "bonbons_nb")),
        foundChip("Bonbons L", isFound(json, "bonbons_l_nb")),
        // 22–24 · Méga X et Y pour les espèces à deux mégas, sinon Méga si
        // l'énergie est lue ou si l'espèce a une méga.
        foundChip("Méga X", isFound(json, "mega_energie")).takeIf { megaXY(json, pc) },
        foundChip("Méga Y", isFound(json, "mega_energie_y")).takeIf { megaXY(json, pc) },
        foundChip("Méga", isFound(json, "mega_energie"))
            .takeIf { !megaXY(json, pc) && (isFound(json, "mega_energie") || megaPossible(json, pc)) },
    ).filterNotNull()

    // Statut connu/nouveau : « ★ nouveau » si aucun Pokémon enregistré ne correspond, sinon
    // « ♻ connu » avec la date de lecture et l'évolution du PC et du niveau.
    private fun knownStatus(i: JSONObject, pc: Int?): String? {
        val ivs = i.optJSONArray("ivs")?.let { a ->
            List(a.length()) { a.getInt(it) }
        }
        // No status without weight and height, because the match needs both.
        val w = i.optDouble("poids_kg").takeUnless { it.isNaN() } ?: return null
        val h = i.optDouble("taille_m").takeUnless { it.isNaN() } ?: return null
        val dex = identity(i, pc = pc).dex ?: return null
        match = known.match(dex, if (i.isNull("genre")) null else i.optString("genre"), w, h, ivs)
        val e = match ?: return "★ nouveau"
        val lvl = i.optDouble("niveau").takeUnless { it.isNaN() }
        val bits = buildList {
            if (pc != null && e.pc != null && pc != e.pc) add("PC ${e.pc} → $pc")
            if (lvl != null && e.niveau != null && lvl != e.niveau) {
                add("niveau ${fmtLevel(e.niveau)} → ${fmtLevel(lvl)}")
            }
        }
        // Un niveau lu nettement plus bas que celui enregistré est marqué à vérifier.
        if (lvl != null && e.niveau != null && lvl < e.niveau - 0.25) {
            i.put("niveau_a_verifier", e.niveau)
        } else {
            i.remove("niveau_a_verifier")
        }
        val quand = e.luLe?.let {
            " (lu le " + java.text.SimpleDateFormat("dd/MM", java.util.Locale.FRANCE)
                .format(java.util.Date(it)) + ")"
        } ?: ""
        return "♻ connu$quand" + bits.joinToString("") { " · $it" }
    }

    /** Niveau tel qu'affiché : entier sans décimale ("22"), demi-niveaux à l'européenne ("22,5"). */
    private fun fmtLevel(v: Double): String =
        if (v % 1.0 == 0.0) v.toInt().toString()
        else v.toString().replace('.', ',')

    private fun finalizeCurrent() {
        val info = info ?: return
        // An entry not yet saved is written as incomplete only when fixedOk is set.
        if (savedKey == null && fixedOk) save(info, false)
        this.info = null
        fixedOk = false
    }

    // Clé unique de la ligne : celle de ScanKey si elle existe (ou une seule variante déjà
    // enregistrée), sinon une clé partielle espèce + nom + PC.
    private fun uniqueKey(i: JSONObject): String {
        val identity = identityOf(i, intOf(i, "pc"), intOf(i, "pv_max"))
        identity.dex?.let { i.put("dex", it) }
        val key = ScanKey.ofRow(i)
        if (key != null) {
            val dir = dir(app)
            // A file already stored under the exact key means this row was saved before, so the
            // key is kept as is.
            if (File(dir, sha1(key) + ".json").exists()) return key
            // Only one stored alternative is adopted; with none or several, the row keeps its own
            // key.
            val other = ScanKey.alternatives(key)
                .singleOrNull { File(dir, sha1(it) + ".json").exists() } ?: return key
            // A stored variant that carries a gender wins, and its gender (second "|" field) is
            // copied into the row.
            if (ScanKey.hasGenre(other)) {
                i.put("genre", other.split("|")[1])
                return other
            }
            // A stored variant without gender is replaced by this row's key, so its file is
            // removed.
            File(dir, sha1(other) + ".json").delete()
            return key
        }
        val espece = identity.dex?.toString() ?: ("bonbon:" + i.optString("bonbon"))
        // When dex is missing, the candy name stands in for the species; a missing PC is joined as
        // "null".
        return listOf("partiel", espece, i.optString("nom_affiche"), i.opt("pc")).joinToString("|")
    }

    private fun save(i: JSONObject, complete: Boolean) {
        val key = sha1(uniqueKey(i))
        val dir = dir(app)
        dir.mkdirs()
        // These fields are written into the row i itself, not only into the file.
        i.put("complet", complete).put("lu_le", Instant.now().toString())
        // strip receives a parsed copy, so the row i itself keeps every field.
        File(dir, "$key.json").writeText(PlayerResources.strip(JSONObject(i.toString())).toString())
        // L'entrée a changé de clé : l'ancien fichier est remplacé.
        savedKey?.takeIf { it != key }?.let { File(dir, "$it.json").delete() }
        // The first save of an entry counts it; later saves only rewrite its file.
        if (savedKey == null) {
            saved++
            ScanStats.inc("enregistrees")
        }
        // Counts an entry as complete once, even if saved complete several times.
        if (complete && !savedComplete) {
            savedComplete = true
            ScanStats.inc("completes")
        }
        // Only rows matched to a known Pokémon are recorded as updated.
        if (match != null) updatedKeys.add(key)
        savedKey = key
    }

    companion object {
        private const val LOW_SAME = 3f
        private const val MAX_LOOKS = 40
        private const val NO_LABEL_ALERT = 4
        private const val SAMPLE_MS = 100L
        private const val SEEN_MS = 3000L
        private const val SHINY_MIN = 0.5
        private const val SHINY_SEP = 0.4f

        private const val TAG = "PogodexLive"

        // Espèces à deux mégas (X et Y).
        private val MEGA_XY = setOf(6, 26, 150)
        private val RECHECK_AT = setOf(3, 8, 15)
        // Puces de ressources : elles ne bloquent pas l'enregistrement.
        private val RESOURCE_LABELS = setOf("Bonbons", "Bonbons L", "M\u00e9ga", "M\u00e9ga X", "M\u00e9ga Y")
        // Champs fixes : tant qu'ils ne sont pas tous lus, la puce d'espèce n'est pas affichée.
        private val FIXED_LABELS = setOf("formID", "Nom", "IV", "\u2642/\u2640", "Poids", "Taille", "Types", "Capture")
        // Champs lus en haut de la fiche.
        private val TOP_LABELS = setOf("PC", "formID", "Nom", "IV")

        fun dir(app: Context) = File(app.filesDir, "live/pokemon")

        /**
         * optInt would give 0 for a missing or null key; null is returned instead.
         */
        private fun intOf(i: JSONObject, k: String): Int? =
            if (i.has(k) && !i.isNull(k)) i.optInt(k) else null

        private fun strOf(i: JSONObject, k: String): String? =
            if (i.has(k) && !i.isNull(k)) i.optString(k).ifEmpty { null } else null

        private fun identityOf(i: JSONObject, pc: Int?, pvMax: Int?): GameMaster.Identity {
            fun list(k: String) = i.optJSONArray(k)?.let { a -> List(a.length()) { a.getString(it) } }
            val ivs = i.optJSONArray("ivs")?.let { a -> List(a.length()) { a.getInt(it) } }
            return GameMaster.identify(
                strOf(i, "nom_affiche"),
                strOf(i, "bonbon"),
                list("types"),
                i.optInt("form_id").takeIf { i.has("form_id") },
                pc,
                ivs,
                i.optDouble("niveau").takeIf { i.has("niveau") && !i.isNull("niveau") },
                intOf(i, "cout_recharge_poussieres"),
                intOf(i, "cout_recharge_bonbons"),
                pvMax,
            )
        }

        fun export(app: Context): String {
            val files = dir(app).listFiles { f -> f.name.endsWith(".json") }
                ?.sortedBy { it.lastModified() } ?: emptyList()
            val array = JSONArray()
            files.forEachIndexed { index, file ->
                array.put(Report.merge(index, null, JSONObject(file.readText())))
            }
            Report.writeDownload(app, "pokemons.csv", "text/csv", Report.csv(array))
            Report.writeDownload(app, "pokemons.json", "application/json", array.toString(1))
            return "${array.length()} Pokémon dans Téléchargements/Pogodex/pokemons.csv"
        }

        // Nom de fichier : 16 premiers caractères hexadécimaux du SHA-1 de la clé.
        private fun sha1(s: String): String =
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
                .take(16)
    }
}
