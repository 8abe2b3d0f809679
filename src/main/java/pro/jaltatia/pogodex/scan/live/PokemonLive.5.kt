package pro.jaltatia.pogodex.scan.live

import org.json.JSONObject
import pro.jaltatia.pogodex.scan.Fiche
import pro.jaltatia.pogodex.scan.Frame
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.video.CaptureService

class PokemonLive(
    private val capture: CaptureService,
    private val fiche: Fiche,
    private val pokemod: Boolean,
    private val formIdExpected: Boolean,
) {
    private var atTop = false
    private var costumeId: Int? = null
    private var formMisses = 0
    private var page: Fiche.Assembler? = null
    private var pcConfirmed = false
    private val formVotes = LinkedHashMap<Int, Int>()
    private val pcVotes = LinkedHashMap<Int, Int>()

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
    private fun calculedPc(données: JSONObject): Int? {
        // Returns null when the level was deduced rather than read.
        if (!pokemod || données.optBoolean("niveau_deduit") || !données.has("niveau") || données.isNull("niveau")) return null
        val ivs = données.optJSONArray("ivs")?.takeIf { it.length() == 3 }
            ?.let { (0..2).map(it::getInt) } ?: return null
        val id = identite(données)
        return id.dex?.let { GameMaster.pokemonOf(it, id.forme) }
            ?.let { GameMaster.cp(it, ivs, données.getDouble("niveau")) }
    }

    private fun identite(données: JSONObject, pc: Int? = null, pvMax: Int? = intOf(données, "pv_max")): GameMaster.Identity =
        identityOf(données, pc, pvMax)

    /** Unique variante OCR du PC qui rend l'identité cohérente, sinon null. */
    private fun corrected(données: JSONObject, pc: Int): Int? {
        val demande = identite(données, pc)
        val ok: (GameMaster.Identity) -> Boolean = when {
            demande.pcOk != null -> { it -> it.pcOk == true }
            demande.coherent == false -> { it -> it.coherent == true }
            else -> return null
        }
        // Zero or several matching variants both give null, so an ambiguous correction is never
        // applied.
        return GameMaster.ocrVariants(pc).filter { ok(identite(données, it)) }.singleOrNull()
    }

    /** Choisit le PC parmi les votes ; le booléen indique s'il est tenu pour confirmé. */
    private fun choosePc(données: JSONObject): Pair<Int?, Boolean> {
        // Most votes first; on a tie the larger CP wins.
        val votes = pcVotes.entries.sortedWith(
            compareByDescending<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })
        votes.firstOrNull { identite(données, it.key).pcOk == true }?.let {
            données.remove("pc_calcule")
            return it.key to true
        }
        calculedPc(données)?.let { corrige ->
            if (pcVotes.keys.all { corrige.toString().contains(it.toString()) }) {
                données.put("pc_calcule", true)
                return corrige to true
            }
        }
        données.remove("pc_calcule")
        val top = votes.firstOrNull() ?: return null to false
        val totalVotes = pcVotes.values.sum()
        // A correction is only tried once the same reading has come back at least twice.
        val corrigiblePf = top.value >= 2
        val reprise = if (corrigiblePf) corrected(données, top.key) else null
        val presenceSoumission = reprise != null
        if (!presenceSoumission) {
            // l'état ne peut se baser que sur le vote
            données.remove("pc_corrige")
            // Without a correction, a reading counts as confirmed only if the identity gives no
            // verdict and the votes reach the threshold, or if the read cap is reached.
            return top.key to ((identite(données, top.key).pcOk == null && top.value >= ScanConfig.pcVotesUnchecked) ||
                    totalVotes >= ScanConfig.maxPcReads)
        }
        if (!données.has("pc_corrige")) {
            ScanStats.inc("pc_corriges")
        }
        // The raw reading is stored while the corrected value is returned.
        données.put("pc_corrige", top.key)
        return reprise to true
    }
}
