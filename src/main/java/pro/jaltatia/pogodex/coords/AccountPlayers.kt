package pro.jaltatia.pogodex.coords

import android.content.Context
import android.location.Location
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import pro.jaltatia.pogodex.overlay.FavoritePanel
import pro.jaltatia.pogodex.sync.ApiClient
import pro.jaltatia.pogodex.sync.Settings

/**
 * Les joueurs du même profil que ce téléphone : on envoie sa propre position et on récupère
 * celle des autres.
 */
object AccountPlayers {

    private const val TAG = "PogodexPlayers"

    /** Un joueur est en ligne si sa dernière position est plus récente que ça. */
    const val ONLINE_MS = 3L * 60_000L

    /** Même immobile, la position est renvoyée passé ce délai. */
    private const val KEEP_MS = 60_000L

    /** Intervalle minimal entre deux envois, même en mouvement. */
    private const val SEND_MS = 15_000L

    /** En dessous, déplacement ignoré. */
    private const val MOVE_M = 30f

    class Player(
        val name: String,
        val self: Boolean,
        /** null = pas d'équipe connue. */
        val team: String?,
        val lat: Double?,
        val lng: Double?,
        /** Date de la dernière position en ms depuis l'époque, 0 si absente ou illisible. */
        val at: Long,
    ) {
        val located: Boolean get() = lat != null && lng != null
        /**
         * A player with no readable date has at == 0, so it is never online. Online means a fix
         * newer than 3 minutes, e.g. 2 min 59 s old.
         */
        val online: Boolean get() = located && System.currentTimeMillis() - at < ONLINE_MS
    }

    /**
     * Every network call runs on the single worker, so position uploads and list refreshes never
     * overlap and keep their submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val JSON = "application/json".toMediaType()

    @Volatile private var players: List<Player> = emptyList()
    /** L'identifiant dont les players forment la liste : si l'utilisateur change de compte, l'ancienne liste ne doit pas rester affichée. */
    @Volatile private var playersProfile: String? = null
    @Volatile var loading: Boolean = false; private set
    @Volatile var error: String? = null; private set

    // Dernier envoi, pour limiter la fréquence des envois.
    private var sentAt = 0L
    private var sentProfile: String? = null
    private var sent: Pair<Double, Double>? = null
    @Volatile private var sending = false

    fun all(c: Context): List<Player> {
        // Jamais la liste d'un autre profil.
        return if (playersProfile == FavoritesAccount.deviceId(c)) players else emptyList()
    }

    /**
     * Envoie la position du joueur, au plus une fois toutes les 15 s, et moins encore s'il ne
     * bouge pas. Sans lien de compte : ne fait rien.
     */
    fun report(c: Context, lat: Double, lng: Double) {
        val profile = FavoritesAccount.deviceId(c) ?: return

        val now = System.currentTimeMillis()
        val last = sent
        // With no previous send, the player counts as moved. Distance is in metres.
        val moved = last == null || distance(last.first, last.second, lat, lng) > MOVE_M
        val sameProfile = profile == sentProfile

        // Même profil : pas d'envoi avant SEND_MS, ni avant KEEP_MS si le joueur n'a pas bougé.
        if (sameProfile) {
            val tooSoon = now - sentAt < SEND_MS
            // Example, with a send at t=0 s: no move at 40 s is skipped until 60 s; a 50 m move at
            // 10 s is skipped; the same move at 20 s is sent. A different profile bypasses both
            // limits.
            if (now - sentAt < KEEP_MS && (!moved || tooSoon)) return
        }
        // Checked after the throttle, so at most one upload is queued at a time.
        if (sending) return

        sending = true
        // Recorded before the upload finishes, so calls arriving meanwhile are throttled as if it
        // had succeeded.
        sentAt = now
        sentProfile = profile
        sent = lat to lng

        // The worker keeps only the application context, never the caller's.
        val app = c.applicationContext
        worker.execute {
            runCatching {
                val body = JSONObject().put("lat", lat).put("lng", lng).toString()
                call(app, profile, "position", Request.Builder().put(body.toRequestBody(JSON)))
            }.onFailure {
                // Échec : le prochain appel renverra la position.
                sentAt = 0
                Log.w(TAG, "Position non envoyée : ${it.message}")
            }
            // Cleared on success and on failure alike, or no further upload would ever start.
            sending = false
        }
    }

    /** Recharge la liste des joueurs. */
    fun refresh(c: Context) {
        val profile = FavoritesAccount.deviceId(c) ?: run {
            error = "Aucun profil relié : ouvrez Pogodex et connectez-vous."
            return
        }
        // Pas deux requêtes en même temps.
        if (loading) return
        loading = true
        val app = c.applicationContext

        worker.execute {
            runCatching {
                val data = call(app, profile, "players", Request.Builder().get())
                val array = data.optJSONArray("players")
                val out = ArrayList<JSONObject>()
                // A missing array gives an empty list. Non-object entries are dropped.
                for (i in 0 until (array?.length() ?: 0)) {
                    array?.optJSONObject(i)?.let { out.add(it) }
                }
                out.map { o ->
                    Player(
                        name = o.optString("name"),
                        self = o.optBoolean("self"),
                        // optString renvoie "null" pour un JSON null : on l'écarte aussi.
                        team = o.optString("team").takeIf { it.isNotEmpty() && !o.isNull("team") },
                        lat = if (o.isNull("lat")) null else o.optDouble("lat"),
                        lng = if (o.isNull("lng")) null else o.optDouble("lng"),
                        at = o.optString("at").takeIf { it.isNotEmpty() && !o.isNull("at") }?.let {
                            // An unparseable date falls back to 0, which shows the player as
                            // offline.
                            runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrDefault(0L)
                        } ?: 0L,
                    )
                }
            }.onSuccess {
                players = it
                // The list and its profile are stored together so all() can hide a list fetched
                // for another account.
                playersProfile = profile
                error = null
            }.onFailure {
                error = "Joueurs non récupérés : ${it.message}"
                Log.w(TAG, error!!)
            }
            loading = false
            // The panel is notified on failure too, so it can show the error and stop the spinner.
            FavoritePanel.refreshed()
        }
    }

    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val r = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, r)
        return r[0]
    }

    private fun call(c: Context, deviceId: String, path: String, builder: Request.Builder): JSONObject {
        val url = "${Settings(c).apiBase}/api/v1/account/$path?id=${URLEncoder.encode(deviceId, "UTF-8")}"
        ApiClient.http.newCall(builder.url(url).header("Accept", "application/json").build())
            .execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // An empty body yields an empty object. Non-2xx responses throw, and the caller's
                // runCatching catches them.
                return JSONObject(resp.body?.string() ?: "{}")
            }
    }
}
