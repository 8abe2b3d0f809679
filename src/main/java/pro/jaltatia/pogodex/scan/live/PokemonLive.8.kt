package pro.jaltatia.pogodex.scan.live

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.PlayerResources
import pro.jaltatia.pogodex.scan.Report
import pro.jaltatia.pogodex.scan.ScanKey
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.pokedex.Small
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.HashSet

// This file shows part of the class PokemonLive: its status text for known Pokemon,
// the saving of scanned rows under unique keys, and its companion helpers and nested types.
// Used here, declared in other parts:
//   private val known: KnownPokemon
//   fun identity(json: JSONObject, pc: Int? = null, pvMax: Int? = null): GameMaster.Identity
internal class PokemonLive(private val app: Context) {

    private class Seen(
        val at: Long,
        val low: Small,
        val look: Decor.Look,
    ) {
        var hit: Decor.Hit? = null
        var matched: Boolean = false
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

    private var info: JSONObject? = null
    private var fixedOk = false
    private var saved = 0
    private var savedKey: String? = null      // clé (sha1) du fichier déjà enregistré pour l'entrée courante
    private var match: KnownPokemon.Entry? = null // match connu/nouveau de l'entrée courante
    private var savedComplete = false
    private val updatedKeys = HashSet<String>()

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
