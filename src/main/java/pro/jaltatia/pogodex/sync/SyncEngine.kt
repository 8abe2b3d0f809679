package pro.jaltatia.pogodex.sync

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Moteur de synchronisation incrémentale. Un seul passage à la fois (mutex).
 *
 * Ordre : manifeste → données → webapp → médias.
 */
class SyncEngine(context: Context) {

    private val context = context.applicationContext
    private val settings = Settings(context)
    private val data = DataStore.get(context)
    private val web = WebStore.get(context)
    private val images = ImageStore.get(context)
    private val videos = VideoStore.get(context)

    /**
     * Passage unique de synchronisation avec progression. Non-bloquant pour la concurrence :
     * si une synchro est déjà en cours, on la laisse faire son travail (le but est atteint)
     * et on rend `true` immédiatement, sans lancer une seconde synchro en parallèle.
     *
     * @param onImagesStart appelé juste avant le téléchargement des visuels, s'il y en a à récupérer.
     * @return `true` si tout est en place (ou si l'on attend le WiFi) ; `false` si des visuels
     *   n'ont pas pu être téléchargés ou si la synchro a échoué.
     */
    suspend fun run(onImagesStart: suspend () -> Unit = {}): Boolean = withContext(Dispatchers.IO) {
        // The mutex lives in the companion object, so it is shared by every SyncEngine instance.
        // If another pass holds it, this call returns true at once without waiting for that pass's
        // result.
        if (!mutex.tryLock()) return@withContext true

        try {
            sync(onImagesStart)
        } catch (e: Exception) {
            Log.w(TAG, "synchro en échec", e)
            val message = e.message ?: e.javaClass.simpleName
            settings.lastError = message
            SyncState.update(SyncState.Snapshot(running = false, phase = "error", error = message))
            false
        } finally {
            // This is reached only after tryLock succeeded, because the early return happens
            // before the try.
            mutex.unlock()
        }
    }

    private suspend fun sync(onImagesStart: suspend () -> Unit): Boolean {
        SyncState.update(SyncState.Snapshot(running = true, phase = "data"))
        val client = ApiClient(settings.apiBase)

        val version = client.version()
        val datasets = version.optJSONObject("datasets") ?: JSONObject()
        // An empty or absent "datasets" object means nothing is published yet. The exception makes
        // run record the error and return false.
        if (datasets.length() == 0) {
            throw IllegalStateException(
                "le serveur ${settings.apiBase} n'a encore publié aucune donnée (admin › Export › Publier)"
            )
        }

        //fichiers JS
        val changed = datasets.keys().asSequence().filter { key ->
            data.datasetHash(key) != datasets.getJSONObject(key).getString("hash") || data.jsFile(key) == null
        }.toList()
        for ((i, key) in changed.withIndex()) {
            SyncState.update(SyncState.Snapshot(running = true, phase = "data", done = i, total = changed.size))
            data.writeDataset(key, client.dataset(key))
        }
        //on n'avance le manifeste en cache qu'une fois toutes les données téléchargées
        data.commit(version)
        syncWeb(version)
        settings.lastSyncAt = System.currentTimeMillis()

        //On supprime les vidéos qui datent
        val stale = runCatching {
            // A pruning failure is ignored and counts as no stale videos, so no video download
            // follows.
            videos.prune(version)
        }.getOrDefault(emptyList())

        //L'utilisateur souhaite ne télécharger qu'en WiFI
        if (settings.wifiOnly && isMeteredNetwork()) {
            // Data and webapp are already synced at this point. Images and videos wait for an
            // unmetered network, and the pass still counts as successful.
            SyncState.update(SyncState.Snapshot(running = false, phase = "waiting-wifi"))
            return true
        }

        //liste des images
        SyncState.update(SyncState.Snapshot(running = true, phase = "images"))
        val assets = version.getJSONObject("assets")
        val assetsHash = assets.getString("hash")
        // The asset list is fetched again when its hash changed or the local list is empty.
        if (assetsHash != data.assetsHash || data.assets().isEmpty()) {
            data.writeAssets(client.assets(), assetsHash)
        }
        val selectedAssets = data.assets()

        // Local images no longer listed are deleted, and the list of paths is built in full before
        // any removal.
        for (relativePath in images.paths().filter { !selectedAssets.containsKey(it) }.toList()) {
            images.remove(relativePath)
        }

        //déjà présent et déjà à jour = jamais retéléchargé
        val pending = selectedAssets.values.filterNot { images.has(it.path, it.hash) }
        // onImagesStart runs only when at least one image is missing or outdated.
        val failed = if (pending.isEmpty()) {
            0
        } else {
            //On prévient l'appelant avant de lancer les téléchargements
            onImagesStart()
            //On prépare le téléchargement des images
            downloadAll(version.getString("assetsBaseUrl"), pending)
        }

        // Saved even after failures, so successful downloads recorded so far persist.
        images.save()

        if (stale.isNotEmpty()) {
            val baseUrl = version.optString("siteBaseUrl").ifEmpty { settings.apiBase + "/" }
            videos.download(baseUrl, stale)
        }

        // The persisted error is cleared even when images failed. Only the snapshot carries the
        // failure count.
        settings.lastError = null
        SyncState.update(
            SyncState.Snapshot(
                running = false,
                error = if (failed > 0) "$failed image(s) non téléchargée(s)" else null,
            ),
        )
        return failed == 0
    }

    /**
     * Met la webapp à jour si le serveur annonce une version différente.
     * Best-effort : une panne de téléchargement ici est journalisée sans interrompre la synchro.
     */
    private fun syncWeb(version: JSONObject) {
        val webVersion = version.optJSONObject("web")
        if (!web.needsUpdate(webVersion)) return
        val baseUrl = version.getString("assetsBaseUrl")
        try {
            val manifest = ApiClient.http.newCall(
                Request.Builder().url("${baseUrl}webapp.json?v=${webVersion!!.getString("hash")}").build()
            ).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} sur webapp.json")
                response.body?.string() ?: throw IOException("webapp.json vide")
            }
            val downloaded = web.install(manifest) { relativePath, hash, destination ->
                var lastError: Exception? = null
                repeat(MAX_ATTEMPTS) {
                    try {
                        // Each webapp file gets up to MAX_ATTEMPTS tries and uses the first 16
                        // characters of its hash in the URL. After the last failure the error
                        // escapes install, and the catch below logs it.
                        ApiClient.download(ImageStore.urlFor(baseUrl, relativePath, hash.take(16)), destination)
                        return@install
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
                throw lastError ?: IOException("échec sur $relativePath")
            }
            Log.i(TAG, "webapp ${web.activeSeq} installée ($downloaded fichier(s) téléchargé(s))")
        } catch (e: Exception) {
            Log.w(TAG, "webapp non mise à jour : ${e.message}")
        }
    }

    /**
     * Télécharge tous les visuels avec [CONCURRENCY] requêtes en vol. Chaque réussite est marquée
     * aussitôt dans [ImageStore]. Renvoie le nombre de visuels en échec.
     */
    private suspend fun downloadAll(baseUrl: String, pending: List<DataStore.Asset>): Int {
        val semaphore = Semaphore(CONCURRENCY)
        val done = AtomicInteger()
        val failed = AtomicInteger()
        val lastProgress = AtomicLong()

        coroutineScope {
            for (asset in pending) {
                launch {
                    // All coroutines launch up front, but at most CONCURRENCY downloads run at
                    // once.
                    semaphore.acquire()
                    try {
                        if (download(baseUrl, asset)) images.record(asset.path, asset.hash)
                        else failed.incrementAndGet()
                    } finally {
                        semaphore.release()
                    }
                    // Failed downloads also count as done, so progress reaches pending.size.
                    val count = done.incrementAndGet()
                    val now = SystemClock.elapsedRealtime()
                    val previous = lastProgress.get()
                    // The last item is always reported. Otherwise at most one report goes out per
                    // PROGRESS_INTERVAL_MS, and compareAndSet lets one coroutine win when several
                    // finish in the same window.
                    if (count == pending.size || now - previous >= PROGRESS_INTERVAL_MS &&
                        lastProgress.compareAndSet(previous, now)
                    ) {
                        SyncState.update(
                            SyncState.Snapshot(
                                running = true, phase = "images",
                                done = count, total = pending.size,
                            ),
                        )
                    }
                }
            }
        }
        return failed.get()
    }

    /** Télécharge un visuel avec quelques tentatives. */
    private fun download(baseUrl: String, asset: DataStore.Asset): Boolean {
        // With no destination file the asset counts as failed, and no request is made.
        val destination = images.file(asset.path) ?: return false
        repeat(MAX_ATTEMPTS) { attempt ->
            try {
                ApiClient.download(ImageStore.urlFor(baseUrl, asset.path, asset.hash), destination)
                return true
            } catch (e: Exception) {
                // Only the final failed attempt is logged.
                if (attempt == MAX_ATTEMPTS - 1) {
                    Log.w(TAG, "visuel ${asset.path} : ${e.message}")
                }
            }
        }
        return false
    }

    private fun isMeteredNetwork(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.isActiveNetworkMetered
    }

    private companion object {
        private const val TAG = "PogodexSync"
        private const val CONCURRENCY = 6
        private const val MAX_ATTEMPTS = 3
        private const val PROGRESS_INTERVAL_MS = 250L

        /** Garantit un passage unique. */
        private val mutex = Mutex()
    }
}
