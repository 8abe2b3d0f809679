/*
 * Merges resource readings from scanned rows into one JSON file under the app's files directory:
 * stardust, candy per normalised family name, mega energy per Pokédex number and form energy per
 * Pokédex number. Each entry keeps only the reading with the highest lu_le_ms. update loads,
 * applies and saves in one locked step. A Batch loads the file once, applies many rows in memory,
 * then writes the whole root only if a row changed something, so save must follow its updates. A
 * missing or unreadable file behaves as an empty cache.
 */
package pro.jaltatia.pogodex.scan

import android.content.Context
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Ressources globales du joueur lues pendant les scans. Le cache ne
 * conserve que l'observation la plus fraîche de chaque entrée.
 */
object PlayerResources {

    /**
     * These are the row fields that apply reads as resources. The candy name "bonbon" is not
     * listed, so strip leaves it on the row.
     */
    val KEYS = listOf(
        "poussieres",
        "bonbons_nb", "bonbons_l_nb",
        "mega_energie", "mega_energie_y", "mega_espece", "cout_mega_energie",
        "energie_forme", "energie_forme_nom", "energie_forme_2", "energie_forme_2_nom",
        "cout_forme_energie", "cout_forme_bonbons"
    )

    /**
     * Mutates the given row in place and returns that same object.
     */
    fun strip(row: JSONObject): JSONObject = row.apply { KEYS.forEach { remove(it) } }

    /**
     * Locked on the object so the read does not overlap a write from update or Batch.save.
     */
    fun json(app: Context): String = synchronized(this) {
        load(app).toString()
    }

    /** Écrit une extraction dans le cache global, en local. */
    @Throws(JSONException::class)
    fun update(app: Context, row: JSONObject, dex: Int?, readAt: Long) {
        // The load, merge and write all happen under one lock.
        synchronized(this) {
            val batch = Batch(app)
            batch.update(row, dex, readAt)
            batch.save()
        }
    }

    fun file(app: Context): File = File(app.filesDir, "live/ressources.json")

    class Batch(private val app: Context) {
        // Loaded once at construction. Later file changes made outside this batch are not seen,
        // and save writes this in-memory copy over the file.
        private val root = synchronized(PlayerResources) { load(app) }
        private var changed = false

        @Throws(JSONException::class)
        fun update(row: JSONObject, dex: Int?, readAt: Long) {
            // Only ever sets the flag to true, so a later row that changes nothing cannot clear an
            // earlier change.
            if (apply(root, row, dex, readAt)) changed = true
        }

        fun save() {
            if (changed) {
                synchronized(PlayerResources) {
                    val file = file(app)
                    file.parentFile?.mkdirs()
                    file.writeText(root.toString())
                }
            }
            // Reset after saving, so calling save again without new updates does not rewrite the
            // file.
            changed = false
        }
    }

    @Throws(JSONException::class)
    private fun apply(root: JSONObject, row: JSONObject, dex: Int?, readAt: Long): Boolean {
        var changed = false

        // The comparison is strict: a reading with the same timestamp as the stored one is
        // ignored, so replaying a row changes nothing. A stored entry without lu_le_ms counts as
        // 0.
        fun isNewer(existing: JSONObject?) = existing == null || existing.optLong("lu_le_ms") < readAt

        val dust = row.num("poussieres")
        if (dust != null) {
            val current = root.optJSONObject("poussieres")
            if (isNewer(current)) {
                root.put("poussieres", JSONObject().put("valeur", dust).put("lu_le_ms", readAt))
                changed = true
            }
        }

        val candyName = row.optStringOrNull("bonbon")
        // Family names shorter than three characters after Txt.plain are dropped, and such rows
        // store no candy.
        val family = candyName?.let(Txt::plain)?.takeIf { it.length >= 3 }
        val candy = row.num("bonbons_nb")
        val xlCandy = row.num("bonbons_l_nb")
        if (family != null && (candy != null || xlCandy != null)) {
            val families = root.optJSONObject("familles") ?: JSONObject().also { root.put("familles", it) }
            val current = families.optJSONObject(family)
            if (isNewer(current)) {
                val value = JSONObject()
                    .put("nom", row.optString("bonbon"))
                    .put("lu_le_ms", readAt)
                    .putIfLong("bonbons", candy ?: current?.num("bonbons"))
                    .putIfLong("bonbons_l", xlCandy ?: current?.num("bonbons_l"))
                families.put(family, value)
                changed = true
            }
        }

        val megaEnergy = row.num("mega_energie")
        // The species named by mega_espece is tried first. If it is absent or GameMaster finds no
        // number, the row's dex is used instead. The key is the number as a string, such as "6".
        val target = row.optStringOrNull("mega_espece")?.let(GameMaster::dexByName)
            ?: dex
        if (target != null && megaEnergy != null) {
            val mega = root.optJSONObject("mega") ?: JSONObject().also { root.put("mega", it) }
            val current = mega.optJSONObject(target.toString())
            if (isNewer(current)) {
                mega.put(target.toString(), JSONObject()
                    .put("energie", megaEnergy)
                    .put("lu_le_ms", readAt)
                    .putIfLong("energie_y", row.num("mega_energie_y") ?: current?.num("energie_y"))
                    .putIfLong("cout", row.num("cout_mega_energie") ?: current?.num("cout")))
                changed = true
            }
        }

        // L'énergie de forme est rangée sous le numéro de Pokédex fourni par l'inventaire.
        val formEnergy = row.num("energie_forme")
        // No name lookup is done here, so rows without a dex store no form energy.
        if (dex != null && formEnergy != null) {
            val forms = root.optJSONObject("formes") ?: JSONObject().also { root.put("formes", it) }
            val current = forms.optJSONObject(dex.toString())
            if (isNewer(current)) {
                forms.put(dex.toString(), JSONObject()
                    .put("energie", formEnergy)
                    .put("lu_le_ms", readAt)
                    .putIfNotNull("nom", row.optString("energie_forme_nom")
                        .takeIf { !row.isNull("energie_forme_nom") && it.isNotEmpty() }
                        ?: current?.optString("nom")?.takeIf { it.isNotEmpty() })
                    .putIfLong("energie_2", row.num("energie_forme_2") ?: current?.num("energie_2"))
                    .putIfNotNull("nom_2", row.optString("energie_forme_2_nom")
                        .takeIf { !row.isNull("energie_forme_2_nom") && it.isNotEmpty() }
                        ?: current?.optString("nom_2")?.takeIf { it.isNotEmpty() })
                    .putIfLong("cout", row.num("cout_forme_energie") ?: current?.num("cout"))
                    .putIfLong("cout_bonbons", row.num("cout_forme_bonbons") ?: current?.num("cout_bonbons")))
                changed = true
            }
        }

        return changed
    }

    /**
     * Any failure, whether a missing file or invalid JSON, yields a fresh empty object.
     */
    private fun load(app: Context): JSONObject = runCatching {
        JSONObject(file(app).readText())
    }.getOrDefault(JSONObject())

    /**
     * isNull is true both for a missing key and for JSON null. Other values are converted to
     * strings, so 5 becomes "5".
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key)

    /**
     * Values are read as doubles and truncated, so 12.9 gives 12. Non-numeric strings give NaN and
     * therefore null.
     */
    private fun JSONObject.num(key: String): Long? =
        if (has(key) && !isNull(key)) optDouble(key).takeUnless { it.isNaN() }?.toLong() else null

    private fun JSONObject.putIfLong(key: String, value: Long?) =
        putIfNotNull(key, value)

    /**
     * Returns the receiver so calls can be chained after put.
     */
    private fun JSONObject.putIfNotNull(key: String, value: Any?) =
        apply { if (value != null) put(key, value) }
}
