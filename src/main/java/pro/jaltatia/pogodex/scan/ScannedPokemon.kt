package pro.jaltatia.pogodex.scan

import android.content.Context

import java.io.File

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pokémons scannés : fiches du sac et du scan assisté, fusionnées en une
 * ligne par clé d'identité.
 */
object ScannedPokemon {

    /** Signature du contenu des dossiers de fiches : nombre de fiches,
     *  mtime le plus récent, somme des mtime et taille totale. */
    fun version(context: Context): String {
        val store = Store(context)
        var count = 0; var newest = 0L; var sum = 0L; var bytes = 0L
        listOf(store.gridDir, store.ficheDir, File(context.filesDir, "live/pokemon"))
            .forEach { dir ->
                (dir.listFiles() ?: emptyArray()).forEach { f ->
                    if (!f.name.endsWith(".json")) return@forEach
                    val m = f.lastModified()
                    count++; sum += m; newest = max(newest, m); bytes += f.length()
                }
            }
        // Adding, removing, touching or resizing a .json file changes the result. Two files with
        // mtimes 1000 and 1500 and sizes 200 and 300 give "2-1500-2500-500".
        return "$count-$newest-$sum-$bytes"
    }

    @Volatile var warm = false
        private set

    /** Précharge le json des scans collectés, sur un thread de priorité
     *  basse. */
    fun warmUp(context: Context) {
        val ctx = context.applicationContext
        Thread({
            // A failed preload is swallowed, so the thread ends normally and warm is still set.
            runCatching { json(ctx) }
            warm = true
        }, "pogodex-scans").apply { priority = Thread.NORM_PRIORITY - 1 }.start()
    }

    /** Cache : version, lignes et leur json. */
    private var cached: Triple<String, JSONArray, String>? = null

    /** Le json de toutes les lignes (voir [rows]). */
    fun json(context: Context): String = synchronized(this) { rows(context); cached!!.third }

    /** Les lignes de tous les pokémons scannés, une par clé d'identité.
     *  Mis en cache sur [version]. */
    fun rows(context: Context): JSONArray = synchronized(this) {
        val v = version(context)
        // A cache hit needs an unchanged signature, and computing it still lists all three
        // directories on every call.
        cached?.let { if (it.first == v) return it.second }
        // build() sous le verrou de PlayerResources
        val built = synchronized(PlayerResources) { build(context) }
        // The string is serialised once here, so json() returns it without serialising again.
        cached = Triple(v, built, built.toString())
        warm = true
        built
    }

    private fun build(context: Context): JSONArray {
        GameMaster.load(context)
        // une ligne par clé d'identité ; à clé égale, la lecture la plus
        // récente l'emporte
        val byKey = LinkedHashMap<String, JSONObject>()
        val batch = PlayerResources.Batch(context)
        val store = Store(context)
        val gridById = store.all(store.gridDir)   // fiches grid, par numéro
        // Met à jour le batch, retire les champs de PlayerResources, puis
        // range la ligne sous sa clé.
        fun add(o: JSONObject, lu: Long) {
            val d = o.optInt("dex").takeIf { it > 0 }
            // A failed batch update is ignored so that the row is still listed.
            runCatching { batch.update(o, d, lu) }
            // strip runs after update, so the batch sees the full row before those fields are
            // removed.
            PlayerResources.strip(o)
            o.put("lu_le_ms", lu)
            // Rows with no usable key are dropped here, after the batch has already counted them.
            val k = ScanKey.ofRow(o) ?: return
            o.put("cle_scan", k)
            // Because of <=, on equal timestamps the row added later wins, so assisted-scan rows
            // replace bag rows.
            val ex = byKey[k]; if (ex == null || ex.optLong("lu_le_ms") <= lu) byKey[k] = o
        }
        // fiches du sac
        store.all(store.ficheDir).forEach { (index, fiche) ->
            if (fiche.optBoolean("en_arene")) return@forEach   // exclu de la vue
            add(Report.merge(index, gridById[index], fiche).put("source", "sac"),
                File(store.ficheDir, "%05d.json".format(index)).lastModified())
        }
        // fiches du scan assisté
        File(context.filesDir, "live/pokemon").listFiles { f -> f.name.endsWith(".json") }
            ?.forEachIndexed { i, f ->
                runCatching {
                    val raw = JSONObject(f.readText())
                    val o = Report.merge(i, null, raw).put("source", "scan assisté")
                    add(o, f.lastModified())
                }
            }

        // Clé sans genre : si une seule clé avec genre correspond (même
        // numéro et mêmes mesures), les deux lignes sont fusionnées ; la
        // lecture la plus récente est gardée sous la clé avec genre.
        for (key in byKey.keys.toList()) {
            if (ScanKey.hasGenre(key)) continue
            val targets = ScanKey.alternatives(key).filter { it in byKey }
            // When no genred key matches, or both do, the match is ambiguous and the ungenred row
            // stays as it is.
            val target = targets.singleOrNull() ?: continue
            val orphan = byKey.remove(key)!!
            val keeper = byKey[target]!!
            if (orphan.optLong("lu_le_ms") > keeper.optLong("lu_le_ms"))
                // A newer ungenred reading takes over but inherits the keeper's genre and key. An
                // older one is simply dropped.
                byKey[target] = orphan.put("genre", keeper.get("genre"))
                    .put("cle_scan", target)
        }
        // A failed save does not stop the rows from being returned.
        runCatching { batch.save() }
        return JSONArray(byKey.values.toList())
    }
}
