package pro.jaltatia.pogodex.sync

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Vidéos listées par le manifeste (`videos: [{path, hash}]`), gardées sous filesDir/videos ;
 * l'index path→hash (videos-index.json) dit lesquelles sont à jour.
 */
class VideoStore private constructor(context: Context) {

    data class Video(val path: String, val hash: String)

    private val dir = File(context.filesDir, "videos")
    private val indexFile = File(context.filesDir, "videos-index.json")

    private fun index(): MutableMap<String, String> = runCatching {
        val obj = JSONObject(indexFile.readText())
        obj.keys().asSequence().associateWithTo(HashMap()) { obj.getString(it) }
    }.getOrDefault(HashMap())

    /** Supprime les vidéos locales périmées ou retirées ; renvoie celles à télécharger. */
    @Synchronized
    fun prune(version: JSONObject): List<Video> {
        val list = version.optJSONArray("videos")
        val wanted = (0 until (list?.length() ?: 0)).map { i ->
            val v = list!!.getJSONObject(i)
            Video(v.getString("path"), v.getString("hash"))
        }.filter { ImageStore.isSafePath(it.path) }.associateBy { it.path }
        val index = index()
        for ((path, hash) in index.entries.toList()) {
            if (wanted[path]?.hash != hash) {
                File(dir, path).delete()
                index.remove(path)
            }
        }
        save(index)
        return wanted.values.filter { index[it.path] != it.hash || !File(dir, it.path).isFile }
    }

    /** Télécharge chaque vidéo depuis [baseUrl] ; une vidéo en échec sera retentée au prochain passage. */
    @Synchronized
    fun download(baseUrl: String, items: List<Video>) {
        val index = index()
        for (v in items) {
            runCatching { ApiClient.download(ImageStore.urlFor(baseUrl, v.path, null), File(dir, v.path)) }
                .onSuccess { index[v.path] = v.hash }
        }
        save(index)
    }

    private fun save(index: Map<String, String>) =
        DataStore.writeAtomically(indexFile, JSONObject(index).toString())

    companion object {
        @Volatile
        private var instance: VideoStore? = null

        fun get(context: Context): VideoStore = instance ?: synchronized(this) {
            instance ?: VideoStore(context.applicationContext).also { instance = it }
        }
    }
}
