package pro.jaltatia.pogodex.scan

import android.content.Context
import android.util.Log
import org.json.JSONObject
import pro.jaltatia.pogodex.sync.DataStore

/**
 * Réglages du scan lus depuis le registre « scan-config » : version du
 * lecteur, géométrie de référence, bandes de recherche et lecture du PC.
 * Valeurs par défaut tant qu'aucun registre n'a été lu.
 */
object ScanConfig {

    /** layout.reinitialisation du registre. */
    @Volatile var layoutReset: Int = 0
        /**
         * Private setters mean only load changes these values.
         */
        private set

    @Volatile var version = 0
        private set

    // Géométrie de référence (px) : carte et barre PV.
    @Volatile var refCard = Layout.REF_CARD
        private set
    @Volatile var refHpBar = Layout.REF_HP_BAR
        private set

    // Bandes de recherche : étiquette IV et ligne PV.
    @Volatile var ivBand = -311..87
        private set
    @Volatile var pvBand = -151..247
        private set

    // Lecteur PC : plafond de lectures, votes sans calcul, tolérance haut.
    @Volatile var maxPcReads = 8
        private set
    @Volatile var pcVotesUnchecked = 4
        private set
    @Volatile var topTolerance = 25
        private set

    /**
     * Any read or parse failure, or a missing root object, is logged or ignored and leaves every
     * current value untouched. Missing keys keep the value in use, not the default. Each field is
     * volatile on its own, so readers can see a mix of old and new values while this runs.
     */
    fun load(ctx: Context) {
        val root = try {
            DataStore.get(ctx).jsonFile("scan-config")?.readText()?.let {
                JSONObject(it).optJSONObject("POGODEX_SCAN_CONFIG")
            }
        } catch (e: Throwable) { Log.w("PogodexScan", "scan-config illisible", e); null }
            ?: return
        // Unlike the other fields, version drops to 0 when the key is absent.
        version = root.optInt("version")
        root.optJSONObject("layout")?.let {
            refCard = it.optInt("carteRef", refCard)
            refHpBar = it.optInt("barrePvRef", refHpBar)
            layoutReset = it.optInt("reinitialisation", layoutReset)
        }
        val zones = root.optJSONObject("zones")
        ivBand = loadRange(zones, "etiquetteIv", ivBand)
        pvBand = loadRange(zones, "lignePv", pvBand)
        root.optJSONObject("lecture")?.let {
            maxPcReads = it.optInt("pcLecturesMax", maxPcReads)
            pcVotesUnchecked = it.optInt("pcVotesSansCalcul", pcVotesUnchecked)
            topTolerance = it.optInt("toleranceHautPx", topTolerance)
        }
    }

    /**
     * Needs exactly two entries, start then inclusive end, e.g. [-311, 87]. A reversed pair gives
     * an empty range.
     */
    private fun loadRange(zones: JSONObject?, key: String, fallback: IntRange): IntRange {
        val a = zones?.optJSONArray(key) ?: return fallback
        if (a.length() != 2) return fallback
        return a.getInt(0)..a.getInt(1)
    }

    /** Réglages en vigueur, à plat. */
    fun toJson(): JSONObject = JSONObject()
        .put("version", version)
        .put("carteRef", refCard)
        .put("barrePvRef", refHpBar)
        .put("reinitialisation", layoutReset)
        .put("etiquetteIv", ivBand.toString())
        .put("lignePv", pvBand.toString())
        .put("pcLecturesMax", maxPcReads)
        .put("pcVotesSansCalcul", pcVotesUnchecked)
        .put("toleranceHautPx", topTolerance)
}
