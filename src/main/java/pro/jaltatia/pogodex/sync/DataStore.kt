package pro.jaltatia.pogodex.sync

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Données synchronisées sous filesDir/data : chaque jeu de données en `<clé>.json` (objet indexé
 * par le nom de la globale JS) et en `<clé>.js` servi à la webapp, la liste des visuels et le
 * manifeste validé (`version.json`), écrit en dernier par [commit].
 */
class DataStore private constructor(context: Context) {

    data class Asset(val path: String, val hash: String, val size: Long)

    private val dir = File(context.filesDir, "data")
    private val versionFile = File(dir, "version.json")
    private val assetsFile = File(dir, "assets.json")

    @Volatile
    private var version: JSONObject? = read(versionFile)

    @Volatile
    private var assetList: Pair<String, Map<String, Asset>>? = read(assetsFile)?.let { json ->
        val list = json.getJSONArray("assets")
        json.getString("hash") to (0 until list.length()).map { i ->
            val a = list.getJSONObject(i)
            Asset(a.getString("path"), a.getString("hash"), a.optLong("size"))
        }.associateBy { it.path }
    }

    val assetsHash: String? get() = assetList?.first

    val assetsBaseUrl: String? get() = version?.optString("assetsBaseUrl")?.ifEmpty { null }

    fun assets(): Map<String, Asset> = assetList?.second ?: emptyMap()

    fun writeAssets(assets: List<Asset>, hash: String) {
        val list = JSONArray()
        for (a in assets) list.put(JSONObject().put("path", a.path).put("hash", a.hash).put("size", a.size))
        writeAtomically(assetsFile, JSONObject().put("hash", hash).put("assets", list).toString())
        assetList = hash to assets.associateBy { it.path }
    }

    /** Empreinte du jeu de données selon le manifeste validé. */
    fun datasetHash(key: String): String? =
        version?.optJSONObject("datasets")?.optJSONObject(key)?.optString("hash")

    fun writeDataset(key: String, content: JSONObject) {
        val js = StringBuilder()
        for (name in content.keys()) js.append("window.").append(name).append(" = ").append(content.get(name).toString()).append(";\n")
        writeAtomically(File(dir, "$key.json"), content.toString())
        writeAtomically(File(dir, "$key.js"), js.toString())
    }

    fun commit(version: JSONObject) {
        writeAtomically(versionFile, version.toString())
        this.version = version
    }

    fun jsFile(key: String): File? = file("$key.js")

    fun jsonFile(key: String): File? = file("$key.json")

    private fun file(name: String): File? =
        File(dir, name).takeIf { ImageStore.isSafePath(name) && it.isFile }

    companion object {
        @Volatile
        private var instance: DataStore? = null

        fun get(context: Context): DataStore = instance ?: synchronized(this) {
            instance ?: DataStore(context.applicationContext).also { instance = it }
        }

        /** Écrit dans un fichier temporaire puis renomme, pour ne jamais laisser un fichier à moitié écrit. */
        fun writeAtomically(f: File, text: String) {
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(f)) throw java.io.IOException("impossible d'écrire $f")
        }

        private fun read(f: File): JSONObject? = runCatching { JSONObject(f.readText()) }.getOrNull()
    }
}
