package pro.jaltatia.pogodex.scan.live

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.ScanKey
import pro.jaltatia.pogodex.scan.ScannedPokemon

/**
 * Index des Pokémon **déjà scannés** (known.json et fiches scannées), indexé
 * par clé d'apparence (n°, sexe, poids, taille). Sert à reconnaître une fiche
 * vue à l'écran ; [match] tente aussi les clés voisines.
 */
class KnownPokemon(app: Context) {

    class Entry(
        /** Nom affiché en grand sur la carte (ex. « Bulbizarre »). */
        val nom: String?,
        val pc: Int?,
        val niveau: Double?,
        val luLe: Long?,
        /** IV [ATQ, DEF, PV]. Null = **inconnus**. */
        val ivs: List<Int>?,
        /** Combinaisons d'IV possibles de la fiche (iv_combos). */
        val combos: Set<List<Int>>? = null
    )

    // Pluriel : un même (n°, sexe, poids, taille) peut recouvrir plusieurs
    // fiches différentes.
    private val byKey = HashMap<String, MutableList<Entry>>()

    private fun put(key: String?, e: Entry) {
        if (key == null) return
        val list = byKey.getOrPut(key) { mutableListOf() }
        // Même fiche revue (IV égaux, ou IV inconnus d'un côté) : garder la
        // plus récente, en reprenant les IV et combinaisons de l'ancienne
        // s'ils manquent. Une autre fiche : à côté.
        val dupIdx = list.indexOfFirst {
            // An entry with unknown IVs matches any incoming entry, and vice versa, so the first
            // such entry in the list absorbs it. Only entries with two different known IV triples
            // end up side by side.
            it.ivs == null || e.ivs == null || it.ivs == e.ivs
        }
        if (dupIdx < 0) {
            list.add(e)
        } else if ((e.luLe ?: 0L) >= (list[dupIdx].luLe ?: 0L)) {
            val old = list[dupIdx]
            // Name, CP and level always come from the newer reading. IVs and combos fall back to
            // the old entry only when the new one has null.
            list[dupIdx] = Entry(
                e.nom, e.pc, e.niveau, e.luLe,
                e.ivs ?: old.ivs,
                e.combos ?: old.combos
            )
        } else {
            // The incoming reading is older: the stored one stays, and takes the IVs and combos of
            // the incoming one only where it has null.
            val cur = list[dupIdx]
            list[dupIdx] = Entry(cur.nom, cur.pc, cur.niveau, cur.luLe, cur.ivs ?: e.ivs, cur.combos ?: e.combos)
        }
    }

    init {
        // A read or parse failure is only logged. Entries added before the failure stay in the
        // index.
        runCatching {
            val f = file(app)
            if (f.exists()) {
                val arr = JSONArray(f.readText())
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    val key = ScanKey.of(
                        o.optInt("dex"),
                        o.readString("sexe"),
                        o.readDouble("poids"),
                        o.readDouble("taille")
                    )
                    // known.json gives no iv_combos, so these entries keep combos = null.
                    put(key, Entry(
                        nom = o.readString("nom"),
                        pc = o.readInteger("pc"),
                        niveau = o.readDouble("niveau"),
                        luLe = o.optLong("luLe").takeIf { it > 0 },
                        ivs = buildIvs(
                            o.readInteger("atk"),
                            o.readInteger("def"),
                            o.readInteger("pv")
                        )
                    ))
                }
            }
        }.onFailure { Log.w(TAG, "known.json illisible", it) }

        // Fiches scannées dans l'appli ; celles sans IV arrivent avec
        // ivs=null.
        runCatching {
            // Runs after known.json, so at an equal luLe a scanned row replaces the known.json
            // entry.
            val rows = ScannedPokemon.rows(app)
            for (i in 0 until rows.length()) {
                // getJSONObject throws on a non-object row, which stops loading of all the rows
                // after it.
                val o = rows.getJSONObject(i)
                put(ScanKey.ofRow(o), Entry(
                    nom = o.readString("nom_affiche"),
                    pc = o.readInteger("pc"),
                    niveau = o.readDouble("niveau"),
                    luLe = o.optLong("lu_le_ms").takeIf { it > 0 },
                    ivs = buildIvs(
                        o.readInteger("atk"),
                        o.readInteger("def"),
                        o.readInteger("pv_iv")
                    ),
                    combos = o.readCombos()
                ))
            }
        }.onFailure { Log.w(TAG, "fiches scannées illisibles", it) }
    }

    /**
     * Fiche connue pour cette apparence : clé exacte, sinon l'unique clé
     * voisine qui a des fiches. Parmi elles, celle aux mêmes IV d'abord,
     * sinon une fiche sans IV connus (ou la première si les IV lus manquent).
     */
    fun match(dex: Int?, genre: String?, poids: Double?, taille: Double?, ivs: List<Int>?): Entry? {
        // With no usable key there is never a match.
        val key = ScanKey.of(dex, genre, poids, taille) ?: return null

        // Clé exacte, sinon exactement une clé voisine avec des fiches.
        val candidates = byKey[key]
            ?: ScanKey.alternatives(key).mapNotNull { byKey[it] }.singleOrNull()
            ?: return null
        // Les IV ne comptent que s'ils sont complets.
        val wanted = ivs?.takeIf { it.size == 3 }
        // When the IVs read are complete but differ from every known IV set, and no entry lacks
        // IVs, the result is null.
        return candidates.firstOrNull { wanted != null && it.ivs == wanted }
            ?: candidates.firstOrNull { wanted == null || it.ivs == null }
    }

    /**
     * Counts entries, not keys.
     */
    val size: Int get() = byKey.values.sumOf { it.size }

    companion object {
        private const val TAG = "PogodexKnown"

        /** Fichier known.json de l'appli. */
        fun file(app: Context): File = File(app.filesDir, "live/known.json")

        /** IV [ATQ, DEF, PV] si les trois sont lus, sinon null. */
        private fun buildIvs(atk: Int?, def: Int?, pv: Int?): List<Int>? =
            if (atk != null && def != null && pv != null) listOf(atk, def, pv) else null

        private fun JSONObject.readCombos(): Set<List<Int>>? {
            val arr = optJSONArray("iv_combos") ?: return null
            val set = (0 until arr.length()).mapNotNull {
                GameMaster.Combo.parse(arr.optString(it))?.ivs
            }.toSet()
            // A missing, empty or fully unparsable list gives null, so put can keep the older
            // combos.
            return set.ifEmpty { null }
        }

        // null JSON ou chaîne vide → null.
        private fun JSONObject.readString(k: String): String? =
            if (isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }

        /**
         * A missing or non-numeric value reads as NaN and becomes null.
         */
        private fun JSONObject.readDouble(k: String): Double? =
            if (isNull(k)) null else optDouble(k).takeIf { !it.isNaN() }

        /**
         * Fractional values are truncated, for example 12.7 gives 12.
         */
        private fun JSONObject.readInteger(k: String): Int? =
            if (isNull(k)) null else optDouble(k).takeIf { !it.isNaN() }?.toInt()
    }
}
