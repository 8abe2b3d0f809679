package pro.jaltatia.pogodex.scan.live

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.Fiche
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.Ocr
import pro.jaltatia.pogodex.scan.ScanSettings
import pro.jaltatia.pogodex.scan.pokedex.Small
import pro.jaltatia.pogodex.scan.video.CaptureService

/**
 * Scan en direct des fiches Pokémon affichées à l'écran.
 */
internal class PokemonLive(private val app: Context, private val capture: CaptureService) {

    /** Une frame vue : son instant, sa vignette réduite et son fond. */
    private class Seen(val at: Long, val low: Small, val look: Decor.Look) {
        var hit: Decor.Hit? = null
        var matched = false
    }

    private var atTop = false
    private var costumeId: Int? = null
    private var decorJob: Job? = null
    private var fixedOk = false
    private var formMisses = 0
    private var ident: TopId? = null
    private var info: JSONObject? = null
    private var match: KnownPokemon.Entry? = null
    private var noLabel = 0
    private var page: Fiche.Assembler? = null
    private var pageLow: Small? = null
    private var pageSeq = 0
    private var pcConfirmed = false
    private var saved = 0
    private var savedComplete = false
    private var savedKey: String? = null
    private var serverInfo: JSONObject? = null
    private var serverJob: Job? = null
    private var serverShots = 0
    private var topAnchorY = 0

    private val ocr = Ocr()
    private val fiche = Fiche(ocr)

    private val known by lazy { KnownPokemon(app) }

    private val updatedKeys = HashSet<String>()

    private val pokemod = ScanSettings.pokemod(app)
    private val formIdExpected = pokemod

    /**
     * LinkedHashMap keeps the order in which each id first received a vote.
     */
    private val formVotes = LinkedHashMap<Int, Int>()
    private val pcVotes = LinkedHashMap<Int, Int>()

    private val server = pro.jaltatia.pogodex.scan.ScanServer.enabled(app)

    private val lock = Mutex()
    private val decor = Decor(app)
    private val decorLock = Any()
    private val seen = ArrayDeque<Seen>()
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
        Log.i("PogodexLive", "${known.size} Pok\u00e9mon d\u00e9j\u00e0 connus")
        decorJob = LiveScan.background {
            // A failed load of the backgrounds is only logged, so sampleDecor still runs
            // afterwards.
            runCatching { decor.load() }.onFailure { Log.w("PogodexLive", "fonds non charg\u00e9s", it) }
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

    companion object {
        private const val LOW_SAME = 3f
        private const val MAX_LOOKS = 40
        private const val NO_LABEL_ALERT = 4
        private const val SAMPLE_MS = 100L
        private const val SEEN_MS = 3000L
        private const val SHINY_MIN = 0.5
        private const val SHINY_SEP = 0.4f

        private val MEGA_XY = setOf(6, 26, 150)
        private val RECHECK_AT = setOf(3, 8, 15)
        private val RESOURCE_LABELS = setOf("Bonbons", "Bonbons L", "M\u00e9ga", "M\u00e9ga X", "M\u00e9ga Y")
        private val FIXED_LABELS = setOf("formID", "Nom", "IV", "\u2642/\u2640", "Poids", "Taille", "Types", "Capture")
        private val TOP_LABELS = setOf("PC", "formID", "Nom", "IV")
    }
}
