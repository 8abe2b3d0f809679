package pro.jaltatia.pogodex.sync

import android.content.Context
import android.net.Uri
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stockage local des visuels sous filesDir/images/<path du manifeste>. L'index path→hash sur
 * disque (images-index.json) dit lesquels sont là et avec quel hash.
 */
class ImageStore private constructor(context: Context) {

    private val dir = File(context.filesDir, "images")
    private val indexFile = File(context.filesDir, "images-index.json")
    private val hashes = ConcurrentHashMap<String, String>()
    private val unsaved = AtomicInteger()

    init {
        if (indexFile.isFile) {
            runCatching {
                val obj = JSONObject(indexFile.readText())
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    hashes[k] = obj.getString(k)
                }
            }
        }
    }

    /** Le fichier du visuel si le chemin est sûr, sans vérifier qu'il existe sur disque. */
    fun file(path: String): File? {
        if (!isSafePath(path)) return null
        return File(dir, path)
    }

    /** Vrai si le visuel est présent sur disque avec le bon hash dans l'index. */
    fun has(path: String, hash: String): Boolean {
        return hashes[path] == hash && file(path)?.isFile == true
    }

    fun paths(): Set<String> = HashSet(hashes.keys)

    fun record(path: String, hash: String) {
        hashes[path] = hash
        if (unsaved.incrementAndGet() >= SAVE_EVERY) save()
    }

    fun remove(path: String) {
        file(path)?.delete()
        hashes.remove(path)
        unsaved.incrementAndGet()
    }

    @Synchronized
    fun save() {
        unsaved.set(0)
        DataStore.writeAtomically(indexFile, JSONObject(HashMap(hashes)).toString())
    }

    /**
     * État des visuels côté téléphone : un visuel dont l'index porte le bon hash compte comme
     * présent ; la taille totale couvre tous les visuels du manifeste.
     */
    fun stats(assets: Map<String, DataStore.Asset>): Stats {
        val present = assets.values.count { asset -> hashes[asset.path] == asset.hash }
        return Stats(present, assets.size, assets.values.sumOf { it.size })
    }

    data class Stats(val present: Int, val total: Int, val totalBytes: Long) {
        val missing: Int get() = total - present
    }

    /** Télécharge un visuel à la demande (deux tentatives). */
    fun fetchNow(path: String, data: DataStore): File? {
        val target = file(path) ?: return null
        val base = data.assetsBaseUrl ?: return null
        val asset = data.assets()[path]
        var lastError: Exception? = null
        repeat(2) {
            try {
                ApiClient.download(urlFor(base, path, asset?.hash), target)
                if (asset != null) record(path, asset.hash)
                return target
            } catch (e: Exception) {
                lastError = e
            }
        }
        Log.w("PogodexSync", "visuel $path indisponible : ${lastError?.message}")
        return null
    }

    companion object {
        private const val SAVE_EVERY = 50

        @Volatile
        private var instance: ImageStore? = null

        fun get(context: Context): ImageStore = instance ?: synchronized(this) {
            instance ?: ImageStore(context.applicationContext).also { instance = it }
        }

        /** Chemin relatif canonique ; on refuse les évasions et les chemins absolus. */
        fun isSafePath(path: String): Boolean =
            path.isNotEmpty() && !path.startsWith("/") &&
                path.split("/").all { it.isNotEmpty() && it != "." && it != ".." }

        fun urlFor(base: String, path: String, hash: String?): String {
            val encoded = path.split("/").joinToString("/") { Uri.encode(it) }
            return "$base$encoded${hash?.let { "?v=$it" } ?: ""}"
        }
    }
}
