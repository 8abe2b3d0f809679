package pro.jaltatia.pogodex.coords

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trace des **spawns déjà obtenus**, enregistrée dans `coords/obtained.json`.
 */
object ObtainedMarks {
    private const val TAG = "PogodexCoords"

    /**
     * Un spawn déjà obtenu. [from] = dex de la source quand la marque est une
     * évolution obtenue depuis une autre carte ; 0 pour un spawn natif.
     */
    class Mark(
        val id: String,
        val dex: Int,
        val form: String,
        val costume: String,
        val shiny: Boolean,
        val sex: String,
        val iv100: Boolean,
        val from: Int = 0,
    )

    /**
     * Null until the first load; after that this list is the only copy read or changed, and the
     * file is just its mirror.
     */
    private var marks: MutableList<Mark>? = null

    private fun file(c: Context) = File(c.filesDir, "coords/obtained.json")

    /**
     * Any other gender gives "", which find treats as matching either sex.
     */
    private fun sexOf(r: JSONObject): String =
        if (r.optString("gender") == "Male") "M" else if (r.optString("gender") == "Female") "F" else ""

    /** Charge une seule fois le fichier ; illisible → liste vide. */
    @Synchronized
    private fun load(c: Context): MutableList<Mark> = marks ?: runCatching {
        val f = file(c)
        // An unreadable file caches an empty list, so the next save replaces that file with only
        // the new marks.
        if (!f.exists()) mutableListOf<Mark>() else {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                Mark(
                    it.optString("id"), it.optInt("dex"),
                    it.optString("form"), it.optString("costume"), it.optBoolean("shiny"),
                    it.optString("sex"), it.optBoolean("iv100"), it.optInt("from"),
                )
            }.toMutableList()
        }
    }.onFailure { Log.w(TAG, "spawns obtenus illisibles", it) }.getOrDefault(mutableListOf())
        .also { marks = it }

    @Synchronized
    private fun save(c: Context) {
        val arr = JSONArray()
        for (m in load(c)) arr.put(
            JSONObject().put("id", m.id).put("dex", m.dex).put("form", m.form)
                .put("costume", m.costume).put("shiny", m.shiny)
                .put("sex", m.sex).put("iv100", m.iv100)
                .apply { if (m.from > 0) put("from", m.from) }
        )
        // Écriture dans un fichier temporaire puis renommage, pour ne pas
        // tronquer le fichier en cas d'interruption.
        runCatching {
            val f = file(c)
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(arr.toString())
            // If the rename over an existing file fails, the target is deleted and the rename
            // retried once.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }.onFailure { Log.w(TAG, "spawns obtenus non enregistrés", it) }
    }

    /** Spawns du même type/look ET même exemplaire (forme + costume + shiny + sexe). */
    @Synchronized
    private fun find(c: Context, r: JSONObject, evo: Int = 0): List<Mark> {
        val dex = r.optInt("pokemon_id")
        val cands = load(c).filter {
            // Catégorie stricte : spawn natif (from == 0) vs marque évo
            // (dex == obtenue, from == source) — les deux ne se mélangent jamais.
            if (evo == 0) it.dex == dex && it.from == 0 else it.dex == evo && it.from == dex
        }
        // Returns early so the form and costume lookups run only when some mark could match.
        if (cands.isEmpty()) return cands
        val form = UniqueSpecimens.resultForm(c, r, dex)
        val costume = UniqueSpecimens.resultCostume(c, r)
        val shiny = r.optBoolean("shiny")
        val sex = sexOf(r)
        return cands.filter {
            it.form == form && it.costume == costume && it.shiny == shiny &&
                // sexe transmis des deux côtés → il doit coïncider.
                (it.sex.isEmpty() || sex.isEmpty() || it.sex == sex)
        }
    }

    /** Le spawn est déjà marqué obtenu (même forme/costume/shiny). */
    fun has(c: Context, r: JSONObject): Boolean = runCatching { find(c, r).isNotEmpty() }.getOrDefault(false)

    /** Même test pour l'**évolution** [evo] de ce dex. */
    fun hasEvo(c: Context, r: JSONObject, evo: Int): Boolean =
        runCatching { find(c, r, evo).isNotEmpty() }.getOrDefault(false)

    /** Dex des évolutions déjà obtenues de cette source (marques `from == dex`). */
    @Synchronized
    fun evos(c: Context, r: JSONObject): List<Int> = runCatching {
        val dex = r.optInt("pokemon_id")
        // Each evo dex is kept only if a mark also matches this spawn's form, costume, shiny and
        // sex.
        load(c).filter { it.from == dex }.map { it.dex }.distinct().filter { hasEvo(c, r, it) }
    }.getOrDefault(emptyList())

    @Synchronized
    fun mark(c: Context, r: JSONObject, evo: Int = 0) {
        // A spawn is never marked twice with the same look.
        if (find(c, r, evo).isNotEmpty()) return
        val dex = r.optInt("pokemon_id")
        // A missing iv_percent is NaN, which gives null and iv100 = false; 99.6 rounds to 100 and
        // counts.
        val iv = r.optDouble("iv_percent").takeIf { !it.isNaN() }?.roundToInt()
        val list = load(c)
        // Marque évo : dex = l'évo, from = la source ; spawn natif : from = 0.
        val (mDex, from) = if (evo == 0) dex to 0 else evo to dex
        list.add(
            Mark(
                UUID.randomUUID().toString(), mDex,
                UniqueSpecimens.resultForm(c, r, dex), UniqueSpecimens.resultCostume(c, r),
                r.optBoolean("shiny"), sexOf(r),
                iv == 100, from,
            )
        )
        save(c)
    }

    /** Efface les marques de ce spawn ; true si quelque chose a été retiré. */
    @Synchronized
    fun clear(c: Context, r: JSONObject): Boolean {
        // Nettoie aussi toutes les marques évo de cette source.
        val rm = find(c, r) + evos(c, r).flatMap { find(c, r, it) }
        if (rm.isNotEmpty()) {
            // Mark has no equals, so removal matches by identity; rm holds the same instances
            // taken from the cached list.
            load(c).removeAll(rm.toSet())
            save(c)
            return true
        }
        return false
    }

    /** Contenu brut du fichier, ou `"[]"` s'il n'existe pas. */
    @Synchronized
    fun json(c: Context): String {
        load(c)
        // Returns what is on disk, not the cached list; the two differ if the last save failed.
        val f = file(c)   // rien sur le device tant qu'aucun n'a été marqué
        return if (f.exists()) f.readText() else "[]"
    }

    /** Retire de l'historique les marques dont l'id figure dans [ids] (tableau JSON). */
    @Synchronized
    fun ack(c: Context, ids: String) {
        // Malformed JSON gives an empty set, and nothing is removed.
        val set = runCatching {
            val arr = JSONArray(ids)
            (0 until arr.length()).map { arr.optString(it) }.toSet()
        }.getOrDefault(emptySet())
        if (set.isEmpty()) return
        if (load(c).removeAll { it.id in set }) save(c)
    }
}
