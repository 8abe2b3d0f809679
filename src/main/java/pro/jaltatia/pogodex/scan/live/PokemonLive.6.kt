package pro.jaltatia.pogodex.scan.live

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.Fiche
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.PlayerResources
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.Txt
import kotlin.coroutines.coroutineContext

private class PokemonLive(
    /** Contexte applicatif (ressources du joueur). */
    private val app: Context,
    /** Analyseur de fiche ([Fiche]). */
    private val fiche: Fiche,
    /** Ids dont l'enregistrement a été mis à jour. */
    private val updatedKeys: HashSet<String>,
    /** Mode Pokemod : pas de calcul local des IV. */
    private val pokemod: Boolean,
    /** L'id de forme est attendu sur la fiche. */
    private val formIdExpected: Boolean = false,
    /** Votes des lectures successives par id de forme : le plus voté l'emporte. */
    private val formVotes: LinkedHashMap<Int, Int> = LinkedHashMap(),
    /** Votes des lectures de PC. */
    private val pcVotes: LinkedHashMap<Int, Int> = LinkedHashMap(),
    /** Interroger le serveur. */
    private val server: Boolean
) {
    // ---- État mutable ----
    private var page: Fiche.Assembler? = null
    private var serverInfo: JSONObject? = null
    private var atTop = false
    private var costumeId: Int? = null
    private var info: JSONObject? = null
    private var fixedOk = false
    private var serverShots = 0
    private var saved = 0
    private var formMisses = 0
    /** Le PC lu est confirmé (cf. choosePc). */
    private var pcConfirmed = false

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
        Log.d("PogodexLive", "analyse de la fiche : " +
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
            val g = idn.dex
            if (g != null && GameMaster.formCount(g) <= 1) {
                // Une seule forme : rien à décoder.
                i.put("form_absent", true)
            } else if (g != null && formMisses >= 2) {
                var nf = GameMaster.normalForm(g)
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
        if ((i.isNull("genre") || !i.has("genre"))) {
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
        val known = listOfNotNull(
            Companion.strOf(i, "nom_affiche"),
            i.takeUnless { it.isNull("pc") }?.let { "PC " + it.get("pc") },
            i.takeIf { it.has("iv_pct") && !it.isNull("iv_pct") }?.let { it.get("iv_pct").toString() + " %" },
            knownStatus(i, pc)
        )
        // For example, "3 enreg. · 2 màj", or just "3 enreg." when no record was updated.
        LiveScan.header(known.joinToString(" · "), !fixedOk,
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

    companion object {
        // Puces de ressources : elles ne bloquent pas l'enregistrement.
        val RESOURCE_LABELS = setOf("Bonbons", "Bonbons L", "Méga", "Méga X", "Méga Y")
        // Champs fixes : tant qu'ils ne sont pas tous lus, la puce d'espèce n'est pas affichée.
        val FIXED_LABELS = setOf("formID", "Nom", "IV", "♂/♀", "Poids", "Taille", "Types", "Capture")
        // Champs lus en haut de la fiche.
        val TOP_LABELS = setOf("PC", "formID", "Nom", "IV")
    }
}
