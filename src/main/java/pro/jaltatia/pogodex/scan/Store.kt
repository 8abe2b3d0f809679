/*
 * Keeps survey records on disk as one JSON file per integer index under the app's private files,
 * plus an appended text journal. Callers pass gridDir or ficheDir; save creates that directory,
 * and readers treat a missing one as empty.
 */
package pro.jaltatia.pogodex.scan

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Stockage disque des relevés : 1 fichier JSON par item, journal texte. */
class Store(ctx: Context) {
    private val root = File(ctx.filesDir, "sac")
    val gridDir = File(root, "grille")
    val ficheDir = File(root, "fiches")
    val journal = File(root, "journal.txt")

    /**
     * Zero-pads to five digits: index 42 becomes 00042.json.
     */
    private fun file(dir: File, index: Int) = File(dir, "%05d.json".format(index))

    fun save(dir: File, index: Int, data: JSONObject) {
        dir.mkdirs()
        file(dir, index).writeText(data.toString(1))
    }

    fun load(dir: File, index: Int): JSONObject? {
        val f = file(dir, index)
        return if (f.exists()) JSONObject(f.readText()) else null
    }

    /**
     * Keys are parsed back from file names, so every .json name must be an integer; the result is
     * sorted by index.
     */
    fun all(dir: File): Map<Int, JSONObject> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".json") }
            .associate { it.nameWithoutExtension.toInt() to JSONObject(it.readText()) }
            .toSortedMap()

    fun count(dir: File): Int = dir.listFiles()?.count { it.name.endsWith(".json") } ?: 0

    /** Plus grand index relevé. */
    fun lastIndex(dir: File): Int? =
        dir.listFiles()?.filter { it.name.endsWith(".json") }?.map { it.nameWithoutExtension.toInt() }?.maxOrNull()

    /**
     * Later saves recreate the folder.
     */
    fun clear(dir: File) { dir.deleteRecursively() }

    fun log(line: String) {
        root.mkdirs()
        journal.appendText(line + "\n")
    }
}
