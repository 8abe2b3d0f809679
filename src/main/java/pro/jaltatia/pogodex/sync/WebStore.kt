package pro.jaltatia.pogodex.sync

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Matériel de la webapp, synchronisable.
 *
 * L'APK embarque toujours un jeu complet (`assets/web/`) ; la version
 * téléchargée ne le remplace qu'une fois chaque empreinte vérifiée.
 *
 * Topologie :
 * - `files/web/active.json`  : manifeste de la version téléchargée ;
 * - `files/web/blobs/<sha256>` : les octets, adressés par leur empreinte,
 *   partagés entre versions.
 */
class WebStore private constructor(context: Context) {

    data class Manifest(
        val seq: Int,
        val hash: String,
        val minNativeApi: Int,
        /** Chemin du matériel → empreinte sha256 (= nom du blob). */
        val files: Map<String, String>,
    ) {
        /** Un matériel plus récent n'embarque que s'il reste dans le pont natif de l'APK (10). */
        val compatible get() = minNativeApi <= 10
    }

    private val assets: AssetManager = context.applicationContext.assets
    private val dir = File(context.filesDir, "web")
    private val blobs = File(dir, "blobs")
    private val activeFile = File(dir, "active.json")

    private val bundled: Manifest? = runCatching {
        val json = assets.open("web/webapp.json")
            .bufferedReader().use { it.readText() }
        parse(JSONObject(json))
    }.recoverCatching {
        Log.w(TAG, "webapp.json embarqué illisible", it)
        null
    }.getOrNull()

    @Volatile
    private var downloaded: Manifest? = runCatching {
        if (activeFile.isFile) parse(JSONObject(activeFile.readText())) else null
    }.getOrNull()

    /**
     * Version en service : le téléchargement, s'il est compatible ET plus récent
     * que l'embarqué.
     */
    private val active: Manifest?
        get() {
            val d = downloaded ?: return null
            // A download is ignored unless its seq is strictly greater than the bundled one, so an
            // APK that ships a newer bundle takes over again; with no readable bundled manifest,
            // any seq above 0 wins.
            if (!d.compatible || d.seq <= (bundled?.seq ?: 0)) return null
            return d
        }

    /** Empreinte servie, ou `null` sans manifeste. */
    val activeHash: String? get() = (active ?: bundled)?.hash

    val activeSeq: Int get() = (active ?: bundled)?.seq ?: 0

    /** "embarquée" ou "téléchargée". */
    val source: String get() = if (active != null) "téléchargée" else "embarquée"

    /**
     * Flux du matériel demandé, ou `null` s'il est inconnu.
     */
    @Throws(FileNotFoundException::class)
    fun open(path: String): InputStream? {
        val active = active ?: return try {
            assets.open("web/" + path)
        } catch (_: Throwable) {
            null
        }
        // A path unknown to the downloaded manifest gets null, with no fallback to the assets.
        val hash = active.files[path] ?: return null
        val blob = File(blobs, hash)
        return if (blob.isFile) blob.inputStream() else null
    }

    /**
     * [remote] est le manifeste distant (`seq`, `hash`, `minNativeApi`).
     */
    fun needsUpdate(remote: JSONObject?): Boolean {
        remote ?: return false
        val seq = remote.optInt("seq", 0)
        val hash = remote.optString("hash")
        // Unlike parse, a missing minNativeApi here means incompatible: Int.MAX_VALUE is above 10,
        // so no update is proposed.
        val minNativeApi = remote.optInt(
            "minNativeApi", Int.MAX_VALUE,
        )
        // Plus récente, mais inutilisable par ce pont : attendre une APK.
        if (minNativeApi > 10) {
            if (seq > activeSeq) {
                Log.i(TAG, "webapp $seq publiée, mais elle exige un pont " +
                    "natif plus récent : nouvelle APK attendue")
            }
            return false
        }
        // Only a seq above the bundled one is worth fetching, since active would otherwise ignore
        // it, e.g. bundled 5 and remote 5 gives false.
        return hash.isNotEmpty() && hash != activeHash && seq > (bundled?.seq ?: 0)
    }

    /**
     * Télécharge et vérifie tout le matériel listé, puis bascule. Seuls les
     * blobs manquants partent sur le réseau. Les blobs sont d'abord écrits,
     * puis le manifeste. Renvoie le nombre de blobs téléchargés.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun install(
        manifestJson: String,
        fetch: (path: String, hash: String, into: File) -> Unit,
    ): Int {
        val manifest = parse(JSONObject(manifestJson))
        if (!manifest.compatible) {
            throw IOException(
                "webapp ${manifest.seq} : pont natif " +
                    "${manifest.minNativeApi} requis"
            )
        }
        blobs.mkdirs()
        var fetched = 0
        for ((path, hash) in manifest.files) {
            // Une entrée invalide ne doit pas même pouvoir toucher au réseau.
            require(ImageStore.isSafePath(path) && hash.matches(Regex("[0-9a-f]{64}"))) {
                "entrée invalide : $path"
            }
            val target = File(blobs, hash)
            // Blobs are named by their verified hash, so one already present is reused without
            // hashing it again.
            if (target.isFile) continue
            // The temporary name differs from the hash name, so a half-written download never
            // passes the isFile check above and is fetched again next time.
            val partial = File(blobs, "$hash.dl")
            fetch(path, hash, partial)
            val actual = sha256(partial)
            // On mismatch the whole install stops before the manifest is written, and the previous
            // version stays in service.
            if (actual != hash) {
                partial.delete()
                throw IOException("empreinte inattendue pour $path")
            }
            if (!partial.renameTo(target)) {
                throw IOException("impossible d'écrire $target")
            }
            fetched++
        }
        // Written only after every blob is in place, so active.json never lists a blob that is
        // missing.
        DataStore.writeAtomically(activeFile, manifestJson)
        downloaded = manifest
        // Nettoyage best-effort : un blob qui reste ne nuit pas, il coûte de la place.
        val keep = manifest.files.values.toSet()
        // Runs after the switch, so the old manifest's blobs are gone only once they are no longer
        // served; leftover ".dl" files are removed too.
        blobs.listFiles()?.forEach { if (it.name !in keep) it.delete() }
        return fetched
    }

    companion object {
        private const val TAG = "PogodexSync"

        @Volatile private var instance: WebStore? = null

        fun get(context: Context): WebStore {
            return instance ?: synchronized(this) {
                instance ?: WebStore(context.applicationContext).also { instance = it }
            }
        }

        private fun parse(json: JSONObject): Manifest {
            val files = json.getJSONObject("files")
            return Manifest(
                seq = json.getInt("seq"),
                hash = json.getString("hash"),
                // Une valeur absente vaut 1.
                minNativeApi = json.optInt(
                    "minNativeApi", 1,
                ),
                files = files.keys().asSequence().associateWith { files.getString(it) },
            )
        }

        private fun sha256(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    md.update(buffer, 0, read)
                }
            }
            // Lowercase hex, 64 characters, the same form the install check expects.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
