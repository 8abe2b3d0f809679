package pro.jaltatia.pogodex.coords

import android.content.Context
import android.util.Log

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Executors

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import pro.jaltatia.pogodex.overlay.FavoritePanel
import pro.jaltatia.pogodex.sync.ApiClient
import pro.jaltatia.pogodex.sync.Settings

/**
 * Liaison du compte Pogodex pour les favoris (points de coordonnées) :
 *  - **Pas de compte** : tout reste local.
 *  - **Compte lié** : les favoris locaux sont poussés (`PUT`) ; les distants sont tirés (`GET`) —
 *    cache 15 s pour [refresh], 1 min à chaque lien.
 *
 * Premier lien : les saisies locales absentes du compte sont fusionnées (dédupliquées par id) puis
 * poussées. Changement de compte (deviceId différent) : le local est vidé puis remplacé par les
 * favoris du nouveau compte. Même compte : les distants remplacent le local, sauf si un push est
 * en attente.
 *
 * Concurrence simple mais sûre : tout passe par un worker dédié séquentiel. Le marqueur
 * `pushPending` est levé avant le worker (une saisie n'est jamais écrasée par un pull en cours),
 * baissé après un push réussi, et relu avant chaque replace distant (pull vs push concurrents).
 */
object FavoritesAccount {

    private const val PREFS = "favoritesAccount"
    private const val TAG = "PogodexFavorites"
    private val JSON = "application/json".toMediaType()

    // Un seul thread = push et pull ne peuvent jamais s'entrelacer.
    private val worker = Executors.newSingleThreadExecutor()

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * (Ré)liaison : premier lien → fusion avec les points déjà tracés ; push en attente → envoyé à
     * l'ancien compte ; même `deviceId` → pull si le cache a expiré ; nouveau compte → local vidé
     * puis pull.
     */
    fun link(c: Context, deviceId: String) {
        val app = c.applicationContext
        worker.execute {
            val prefs = prefs(app)
            val previous = prefs.getString("deviceId", null)
            // No stored deviceId means never linked. merge stores it only after a successful
            // fetch, so a failed first link retries the merge next time.
            if (previous == null) {
                merge(app, deviceId) // premier lien : fusion avec ce qui est déjà tracé
                return@execute
            }
            // A pending push goes to the previous account before anything else, so local entries
            // reach it before local is emptied for a new account. If it fails, the link stays on
            // the previous account and the next link tries again.
            if (prefs.getBoolean("pushPending", false)) {
                push(app, previous)
                if (previous == deviceId || prefs.getBoolean("pushPending", false)) return@execute
            }
            when {
                // Même compte → resync si le cache a expiré.
                previous == deviceId -> if (stale(app, 60_000)) pull(app, deviceId)
                // Compte différent : le local est vidé puis remplacé par les favoris du nouveau compte.
                else -> {
                    // The flag is lowered and local emptied before the pull. If the pull fails,
                    // local stays empty until a later pull succeeds.
                    prefs.edit().putString("deviceId", deviceId).putBoolean("pushPending", false).apply()
                    Favorites.replace(app, emptyList())
                    pull(app, deviceId)
                }
            }
        }
    }

    /** Resync distante si le cache a expiré (15 s) et qu'aucun push n'est en attente. */
    fun refresh(c: Context) {
        val app = c.applicationContext
        worker.execute {
            val deviceId = prefs(app).getString("deviceId", null) ?: return@execute
            if (!prefs(app).getBoolean("pushPending", false) && stale(app, 15_000)) pull(app, deviceId)
        }
    }

    /**
     * Resync distante forcée. No-op sans liaison ou si un push est en attente (les saisies locales
     * ne seraient jamais remontées).
     */
    fun pullNow(c: Context) {
        val app = c.applicationContext
        worker.execute {
            val deviceId = prefs(app).getString("deviceId", null) ?: return@execute
            if (!prefs(app).getBoolean("pushPending", false)) pull(app, deviceId)
        }
    }

    /** À appeler après chaque saisie locale : lève le marqueur de push et pousse. */
    fun save(c: Context) {
        val app = c.applicationContext
        // The flag is raised on the caller's thread, before the task is queued, so a pull already
        // running sees it and skips its replace.
        prefs(app).edit().putBoolean("pushPending", true).apply()
        worker.execute {
            // Without a link the flag stays raised. The first link's merge then keeps it and
            // pushes.
            val deviceId = prefs(app).getString("deviceId", null) ?: return@execute
            push(app, deviceId)
        }
    }

    /** Compte lié courant, ou null (lecture synchrone, sans I/O). */
    fun deviceId(c: Context): String? = prefs(c).getString("deviceId", null)

    /**
     * A missing pulledAt reads as 0, so the first check is always stale.
     */
    private fun stale(c: Context, ms: Long): Boolean = System.currentTimeMillis() - prefs(c).getLong("pulledAt", 0) > ms

    private fun push(c: Context, deviceId: String) {
        val body = JSONObject().put("favorites", Favorites.toJson(Favorites.all(c))).toString()
        runCatching { call(c, deviceId, Request.Builder().put(body.toRequestBody(JSON))) }
            .onSuccess {
                // After a successful push the remote matches local, so it also counts as a fresh
                // pull.
                prefs(c).edit().putBoolean("pushPending", false).putLong("pulledAt", System.currentTimeMillis()).apply()
            }
            .onFailure { Log.w(TAG, "Envoi des favoris au compte impossible : ${it.message}") }
    }

    private fun remote(c: Context, deviceId: String): List<Favorites.Favorite>? =
        runCatching {
            val root = call(c, deviceId, Request.Builder().get())
            Favorites.parse(root.optJSONArray("favorites") ?: JSONArray())
        }
            .onFailure { Log.w(TAG, "Favoris du compte non récupérés : ${it.message}") }
            .getOrNull()

    private fun pull(c: Context, deviceId: String) {
        // On a fetch failure, local data is left untouched.
        val list = remote(c, deviceId) ?: return
        // Une saisie locale en attente de push prime sur le distant : pas de replace.
        if (prefs(c).getBoolean("pushPending", false)) return
        Favorites.replace(c, list) // pull = miroir distant
        prefs(c).edit().putLong("pulledAt", System.currentTimeMillis()).apply()
        FavoritePanel.refreshed()
    }

    private fun merge(c: Context, deviceId: String) {
        val remote = remote(c, deviceId) ?: return
        // Deduplication is by id. When both sides hold an id, the remote copy wins.
        val localOnly = Favorites.all(c).filter { l -> remote.none { it.id == l.id } }
        // Newest first, the same order that add produces.
        val merged = (localOnly + remote).sortedByDescending { it.at }
        Favorites.replace(c, merged)
        // A push is needed if local-only entries exist or a save made before linking left the flag
        // raised.
        val push = localOnly.isNotEmpty() || prefs(c).getBoolean("pushPending", false)
        prefs(c).edit().putString("deviceId", deviceId).putLong("pulledAt", System.currentTimeMillis())
            .putBoolean("pushPending", push).apply()
        if (push) push(c, deviceId)
        FavoritePanel.refreshed()
    }

    /** Appel bas niveau `/api/v1/account/favorites` ; renvoie le JSON de réponse ou jette. */
    private fun call(c: Context, deviceId: String, builder: Request.Builder): JSONObject {
        // deviceId is URL-encoded because it travels as a query parameter.
        val url = Settings(c).apiBase + "/api/v1/account/favorites?id=" +
            URLEncoder.encode(deviceId, "UTF-8")
        ApiClient.http.newCall(
            builder.url(url).header("Accept", "application/json").build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // An empty body becomes an empty object, which a GET turns into an empty list.
            return JSONObject(resp.body?.string() ?: "{}")
        }
    }
}
