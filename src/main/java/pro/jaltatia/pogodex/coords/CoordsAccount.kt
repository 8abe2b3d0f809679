package pro.jaltatia.pogodex.coords

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import pro.jaltatia.pogodex.sync.ApiClient
import pro.jaltatia.pogodex.sync.Settings

/**
 * Synchronise le jeton des coordonnées avec le compte lié (identifiant d'appareil).
 */
object CoordsAccount {

    private const val TAG = "PogodexCoords"
    private const val PREFS = "coords"

    private val JSON = "application/json".toMediaType()

    private val worker = Executors.newSingleThreadExecutor()

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Enregistre le compte lié. Une sauvegarde en attente est d'abord envoyée au compte sur
     * lequel elle a été faite. Sur changement de compte, le jeton local est effacé et repris
     * du serveur ; sans jeton local, il est aussi repris du serveur.
     */
    fun link(c: Context, deviceId: String) {
        val app = c.applicationContext
        // The single worker runs link, save and their network calls in submission order.
        worker.execute {
            val p = prefs(app)
            // This is null on the very first link.
            val previous = p.getString("accountDeviceId", null)

            // Une sauvegarde restée en attente vise le compte sur lequel elle a été faite,
            // pas nécessairement celui qui s'ouvre maintenant.
            if (p.getBoolean("pushPending", false)) {
                // On a first link there is no previous account, so the pending value goes to the
                // account now being linked.
                push(app, previous ?: deviceId)
                // Sur le compte où elle a été saisie, c'est fait. Sur changement de compte, un envoi
                // échoué garde l'ancien compte et son jeton : le prochain link le refera.
                if (previous == deviceId || previous != null && p.getBoolean("pushPending", false)) return@execute
            }
            if (previous != deviceId) {
                p.edit().putString("accountDeviceId", deviceId).apply()
            }

            if (previous != null && previous != deviceId) {
                // Changement de compte : le jeton local ne vaut plus, on reprend celui du nouveau compte.
                CoordsSettings.setToken(app, "")
                restore(app, deviceId)
                return@execute
            }

            // This covers a first link, or the same account with no local token.
            if (CoordsSettings.token(app) == null) restore(app, deviceId)
        }
    }

    /** Envoie le jeton local au compte lié. */
    fun save(c: Context) {
        val app = c.applicationContext

        // Marqué en attente d'abord : si l'envoi échoue ou n'a pas lieu, le prochain link le refera.
        prefs(app).edit().putBoolean("pushPending", true).apply()

        worker.execute {
            // With no linked account nothing is sent, and the flag waits for link.
            val deviceId = prefs(app).getString("accountDeviceId", null) ?: return@execute
            push(app, deviceId)
        }
    }

    /** Envoie le jeton local (ou null) au compte. */
    private fun push(c: Context, deviceId: String) {
        // A missing token is sent as an explicit JSON null, not omitted.
        val body = JSONObject().put("token", CoordsSettings.token(c) ?: JSONObject.NULL).toString()
        runCatching {
            call(c, deviceId, Request.Builder().put(body.toRequestBody(JSON)))
        }.onSuccess {
            prefs(c).edit().putBoolean("pushPending", false).apply()
        }.onFailure {
            // Le drapeau reste levé : le prochain link repart de là.
            Log.w(TAG, "Envoi du jeton au compte impossible : ${it.message}")
        }
    }

    private fun restore(c: Context, deviceId: String) {
        runCatching {
            call(c, deviceId, Request.Builder().get())
        }.onSuccess { data ->
            // Un envoi en attente prime sur le jeton du serveur.
            if (prefs(c).getBoolean("pushPending", false)) return@onSuccess

            // Chaîne vide = compte vide : rien à recopier.
            val token = data.takeIf { !it.isNull("token") }?.optString("token")?.takeIf { it.isNotEmpty() }
                ?: return@onSuccess
            CoordsSettings.setToken(c, token)
        }.onFailure {
            Log.w(TAG, "Jeton du compte non récupéré : ${it.message}")
        }
    }

    private fun call(c: Context, deviceId: String, builder: Request.Builder): JSONObject {
        val base = Settings(c).apiBase
        val url = "$base/api/v1/account/coordinates-token?id=${URLEncoder.encode(deviceId, "UTF-8")}"
        ApiClient.http.newCall(builder.url(url).header("Accept", "application/json").build())
            .execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                return JSONObject(resp.body?.string() ?: "{}")
            }
    }
}
