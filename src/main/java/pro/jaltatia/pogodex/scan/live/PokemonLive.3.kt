package pro.jaltatia.pogodex.scan.live

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.Fiche
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.Grid
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.ScanServer
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.Word

/**
 * Scan en direct d'une fiche Pokémon ([page]) — la machine d'états. [process] lit les mots d'une
 * trame et décide : « en attente / remontez en haut / capture ».
 */
internal class PokemonLive(private val app: Context, private val pokemod: Boolean) {

    /** Fiche en cours : le catalogue, l'identité, la page assemblée et son travail serveur. */
    private val fiche = Fiche()
    private var ident: TopId? = null
    private var page: Fiche.Assembler? = null
    private var pcConfirmed = false
    private var serverJob: Job? = null
    private var serverInfo: JSONObject? = null
    private var serverShots = 0
    private var pageSeq = 0

    private var atTop = false
    private var topAnchorY = 0
    private var noLabel = 0
    private var costumeId: Int? = null
    private var formMisses = 0
    private var match: KnownPokemon.Entry? = null
    private var savedKey: String? = null
    private var savedComplete = false
    private val formVotes = LinkedHashMap<Int, Int>()
    private val pcVotes = LinkedHashMap<Int, Int>()
    private val lock = Mutex()
    private val seen = ArrayDeque<Seen>()

    private suspend fun process(f: Frame, seen: List<Word>? = null) {
        val words = seen ?: visibleWords(f)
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
            if (noLabel >= 4) {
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

    private companion object {
        const val TAG = "PogodexLive"
    }
}
