/*
 * Saves scanned records as one JSON file per number in the app's private "fiches" folder, with
 * half-size PNG thumbnails in a subfolder of the same number, and builds exports from them. save
 * writes the thumbnails before the JSON, so has and numbers only see a record once its JSON file
 * exists. missing and export both go through groups, which gives the forms list followed by each
 * section list that has entries. export loads every record, builds one row for each number from 1
 * to the highest known, and passes the CSV and JSON text to write, which replaces any file of the
 * same name in Downloads/Pogodex through MediaStore.
 */
package pro.jaltatia.pogodex.scan.pokedex

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Stockage des fiches (fichiers/fiches/NNNN.json + miniatures NNNN/) + export. */
class Store(private val context: Context) {
    /**
     * The folder is created at construction, so save can write into it without checking, and clear
     * recreates it for the same reason.
     */
    private val dir = File(context.filesDir, "fiches").apply { mkdirs() }

    /** Une fiche déjà enregistrée. */
    fun has(num: Int) = File(dir, "%04d.json".format(num)).exists()
    /**
     * If listFiles fails it returns null, and the result is then an empty list. Names that are not
     * numbers once ".json" is removed are skipped, so "0025.json" gives 25.
     */
    fun numbers(): List<Int> = dir.listFiles { f -> f.name.endsWith(".json") }
        ?.mapNotNull { it.name.removeSuffix(".json").toIntOrNull() }?.sorted() ?: emptyList()
    /**
     * Throws if the file is absent or is not valid JSON. export only calls it for numbers listed
     * by numbers().
     */
    fun load(num: Int): JSONObject = JSONObject(File(dir, "%04d.json".format(num)).readText())

    /**
     * Each thumbs key becomes "<key>.png". Saving again overwrites images with the same keys and
     * leaves other existing images in place.
     */
    fun save(num: Int, json: JSONObject, thumbs: Map<String, Bitmap>) {
        val sub = File(dir, "%04d".format(num)).apply { mkdirs() }
        // Miniatures réduites de moitié.
        for ((cle, vis) in thumbs) {
            // Integer division halves each side, so a 301×201 image becomes 150×100.
            val small = Bitmap.createScaledBitmap(
                vis, vis.width / 2, vis.height / 2, true)
            FileOutputStream(File(sub, "$cle.png")).use {
                small.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        // toString(1) indents the JSON with one space per level.
        File(dir, "%04d.json".format(num)).writeText(json.toString(1))
    }

    /**
     * Deletes every record and thumbnail, then recreates the empty folder.
     */
    fun clear() { dir.deleteRecursively(); dir.mkdirs() }

    /** Champs encore absents : genre attendu non vu, variante 'manquant',
     *  exemplaires 'manquant' de chaque groupe. Renvoyés comme étiquettes lisibles. */
    fun missing(d: JSONObject, species: Species): List<String> {
        val out = mutableListOf<String>()
        val g = d.getJSONObject("genres")
        // An unknown number gives "mixte", so both genders are expected.
        val esp = species.gender(d.getInt("numero"))
        // A "male" species never asks for a female. A gender value other than these three adds
        // neither label.
        if (!g.optBoolean("male") && esp in listOf("mixte", "male")) out += "mâle"
        if (!g.optBoolean("femelle") && esp in listOf("mixte", "femelle")) out += "femelle"
        val va = d.getJSONArray("variantes")
        for (i in 0 until va.length()) {
            val v = va.getJSONObject(i)
            if (v.getString("etat") == "manquant") out += v.getString("cle")
        }
        // Une étiquette par groupe incomplet, avec les index manquants.
        for ((label, arr) in groups(d)) {
            val miss = (0 until arr.length())
                .map { arr.getJSONObject(it) }
                .filter { it.getString("etat") == "manquant" }
            if (miss.isEmpty()) continue
            // For example, a section "Costumes" with indices 2 and 5 missing gives "costumes
            // n°2,5".
            out += "$label n°${miss.joinToString(",") { "${it.getInt("index")}" }}"
        }
        return out
    }

    /** Groupes non vides : les formes, puis chaque section (nom en minuscules). */
    private fun groups(d: JSONObject): List<Pair<String, JSONArray>> = buildList {
        add("formes" to d.getJSONArray("formes"))
        d.getJSONObject("sections").let { s ->
            for (k in s.keys().asSequence()) add(k.lowercase() to s.getJSONArray(k))
        }
    }.filter { it.second.length() > 0 }

    /** Export CSV (1 ligne/espèce) + JSON dans Téléchargements/Pogodex/. */
    fun export(species: Species): String {
        val varKeys = listOf("normal", "chromatique", "100%", "chanceux", "xxl",
            "xxs", "obscur", "purifie", "mega", "gigamax", "dynamax")
        val fiches = numbers().associateWith { load(it) }
        // Numbers above the last saved record still get rows when the species list goes further.
        val maxNum = maxOf(fiches.keys.maxOrNull() ?: 0, species.max)
        val rows = mutableListOf<MutableMap<String, String>>()
        val json = JSONArray()
        // A number with no record gets capture "non" and empty cells in every other column.
        for (n in 1..maxNum) {
            val f = fiches[n]
            val r = mutableMapOf(
                "numero" to "%04d".format(n),
                "nom" to species.name(n),
                "capture" to if (f == null) "non" else "oui",
            )
            if (f != null) {
                val g = f.getJSONObject("genres")
                val esp = species.gender(n)
                // "oui" means seen, "non" means expected but not seen, and an empty cell means the
                // species cannot have that gender.
                r["male"] = if (g.optBoolean("male")) "oui"
                    else if (esp in listOf("mixte", "male")) "non" else ""
                r["femelle"] = if (g.optBoolean("femelle")) "oui"
                    else if (esp in listOf("mixte", "femelle")) "non" else ""
                val va = f.getJSONArray("variantes")
                for (i in 0 until va.length()) {
                    val v = va.getJSONObject(i)
                    // Only variant keys in varKeys get CSV cells. Other keys stay only in the JSON
                    // export.
                    if (v.getString("cle") in varKeys)
                        r[v.getString("cle")] = when (v.getString("etat")) {
                            "obtenu" -> "oui"; "manquant" -> "non"; else -> "?"
                        }
                }
                for ((label, arr) in groups(f)) {
                    val obtenus = (0 until arr.length()).count {
                        arr.getJSONObject(it).getString("etat") == "obtenu"
                    }
                    // For example, 3 of 5 entries obtained gives "3/5".
                    r[label] = "$obtenus/${arr.length()}"
                }
                r["manquants"] = missing(f, species).joinToString(" ; ")
            }
            rows += r
            json.put(JSONObject()
                .put("numero", n).put("nom", species.name(n))
                .put("capture", f != null).put("fiche", f ?: JSONObject.NULL))
        }
        // Colonnes : les fixes, puis toutes les autres clés vues (triées), puis « manquants ».
        val order = listOf("numero", "nom", "capture", "male", "femelle") + varKeys
        // Form and section labels are gathered from all rows, so a column exists if any species
        // has that group.
        val lus = rows.flatMapTo(mutableSetOf()) { it.keys } - order.toSet() - "manquants"
        val cols = order + lus.sorted() + "manquants"
        val csv = buildString {
            append('\uFEFF')                  // BOM UTF-8
            appendLine(cols.joinToString(";"))
            // Semicolons inside values become commas, so a cell never splits into extra columns.
            for (r in rows) appendLine(cols.joinToString(";") { (r[it] ?: "").replace(";", ",") })
        }
        write("pokedex.csv", "text/csv", csv)
        write("pokedex.json", "application/json", json.toString(1))
        // Returns a folder label for display, not a URI.
        return "Téléchargements/Pogodex"
    }

    private fun write(name: String, mime: String, content: String) {
        val resolver = context.contentResolver
        // rel is used both to delete an earlier copy and to place the new one. Because of the LIKE
        // prefix, the delete also matches folders whose path starts with it.
        val rel = "${Environment.DIRECTORY_DOWNLOADS}/Pogodex"
        // Supprime un éventuel fichier du même nom avant d'en créer un nouveau.
        resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            "${MediaStore.MediaColumns.DISPLAY_NAME}=? AND " +
                "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?",
            arrayOf(name, "$rel%"))
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
        }) ?: error("export impossible")
        // The UTF-8 bytes match the BOM written at the start of the CSV.
        resolver.openOutputStream(uri)!!.use { it.write(content.toByteArray(Charsets.UTF_8)) }
    }
}
