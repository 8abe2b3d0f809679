package pro.jaltatia.pogodex.pilot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import pro.jaltatia.pogodex.ActiveService
import pro.jaltatia.pogodex.coords.Favorites
import pro.jaltatia.pogodex.coords.FavoritesAccount
import pro.jaltatia.pogodex.coords.GpsJoystick
import pro.jaltatia.pogodex.overlay.HubBubble
import pro.jaltatia.pogodex.sync.ApiClient
import pro.jaltatia.pogodex.sync.Settings

/**
 * Le mode pilotage, vu depuis l'appli : lancer ou arrêter le pilotage auprès du serveur,
 * garder son dernier état et afficher une notification avec un bouton d'arrêt.
 *
 * L'état et le code viennent du serveur.
 */
object Pilot {
    private const val PREFS = "pilot"
    const val CHANNEL_ID = "pilot"
    private const val NOTIFICATION_ID = 7301
    private const val POLL_MS = 60_000L
    private const val TAG = "PogodexPilot"

    private val JSON = "application/json".toMediaType()

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private var context: Context? = null
    private val tick = object : Runnable {
        override fun run() {
            val c = context ?: return
            refresh(c)
            main.postDelayed(this, POLL_MS)
        }
    }

    private fun prefs(c: Context) = c.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Droit d'utilisation, lu dans le dernier état connu. */
    fun allowed(c: Context) = prefs(c).getBoolean("allowed", false)

    /** Le bot est censé tourner en ce moment. */
    fun active(c: Context) = allowed(c) && code(c) != null

    fun code(c: Context) = prefs(c).getString("code", null)
    fun status(c: Context) = prefs(c).getString("status", null)

    /** Où tourne le bot : sur ce téléphone, ou sur le serveur du site. */
    fun onPhone(c: Context) = prefs(c).getString("engine", "app") != "serveur"

    fun setOnPhone(c: Context, on: Boolean) {
        prefs(c).edit().putString("engine", if (on) "app" else "serveur").apply()
        syncEngine(c)
        main.post { HubBubble.changed() }
    }

    /**
     * Aligne tout de suite le bot local sur l'état connu, puis recharge l'état depuis
     * le serveur.
     */
    fun resume(c: Context) {
        syncEngine(c)
        refresh(c)
    }

    private fun syncEngine(c: Context) = main.post {
        // Pilotage inactif : on lève l'arrêt du moteur.
        if (!active(c)) PilotEngine.halted = false
        if (active(c) && onPhone(c)) PilotEngine.start(c) else PilotEngine.stop(c)
    }

    /** Déplace le joueur sur [p] (lat, lng) par GPS JoyStick. */
    fun goTo(c: Context, p: Pair<Double, Double>) =
        GpsJoystick.teleport(c.applicationContext, Favorites.format(p.first, p.second))

    /** Le résumé d'une ligne qui dit tout de suite où on en est. */
    fun summary(c: Context): String {
        val where = if (onPhone(c)) "Téléphone" else "Serveur"
        return if (active(c)) "$where · ${status(c) ?: "actif"}"
        else "Arrêté ($where)" + status(c)?.let { " · $it" }.orEmpty()
    }

    fun startPolling(c: Context) {
        if (context != null) return
        context = c.applicationContext
        main.post(tick)
    }

    fun stopPolling() {
        context = null
        main.removeCallbacks(tick)
    }

    /** Recharge l'état depuis le serveur. */
    fun refresh(c: Context) {
        if (FavoritesAccount.deviceId(c) == null) return
        val app = c.applicationContext
        worker.execute {
            runCatching { store(app, call(app, Request.Builder().get())) }
                .onFailure { Log.w(TAG, "État du pilotage non récupéré : ${it.message}") }
        }
    }

    /**
     * Lance (ou arrête) le pilotage. Le résultat arrive sur le thread principal.
     */
    fun set(c: Context, on: Boolean, done: (String?) -> Unit) {
        val app = c.applicationContext
        // Relancer le pilotage lève aussi l'arrêt du moteur.
        if (on) PilotEngine.halted = false
        val body = JSONObject().put("active", on).toString()
        worker.execute {
            val result = runCatching {
                store(app, call(app, Request.Builder().post(body.toRequestBody(JSON))))
            }
            main.post { done(result.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }) }
        }
    }

    /**
     * Le compte rendu du bot, reçu par broadcast ; ignoré hors pilotage actif.
     */
    fun botStatus(c: Context, text: String) {
        if (!active(c)) return
        prefs(c).edit().putString("status", text).apply()
        notifyState(c)
        main.post { HubBubble.changed() }
    }

    private fun store(c: Context, o: JSONObject) {
        val allowed = o.optBoolean("allowed")
        // Le code n'est gardé que pendant un pilotage actif.
        val code = if (allowed && o.optBoolean("active")) o.optString("code").ifEmpty { null }
        else null
        prefs(c).edit().putBoolean("allowed", allowed).putString("code", code)
            // Pendant une session locale en cours, le statut du bot local prime sur celui
            // du serveur.
            .apply {
                if (code == null || !onPhone(c) || !PilotEngine.running) {
                    putString("status", if (o.isNull("status")) null else o.optString("status"))
                }
            }.apply()
        notifyState(c)
        main.post { HubBubble.changed() }
    }

    private fun call(c: Context, req: Request.Builder): JSONObject {
        val id = FavoritesAccount.deviceId(c) ?: throw IOException("Profil sans nom de dresseur")
        val url = "${Settings(c).apiBase}/api/v1/pilot" +
            "?id=${URLEncoder.encode(id, "UTF-8")}"
        return ApiClient.http.newCall(req.url(url).header("Accept", "application/json").build())
            .execute().use { resp ->
                val body = resp.body?.string() ?: "{}"
                if (!resp.isSuccessful) {
                    val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
                        ?.takeIf { it.isNotEmpty() } ?: "HTTP ${resp.code}"
                    throw IOException(msg)
                }
                JSONObject(body)
            }
    }

    // ─── notification ──────────────────────────────────────────────────────────

    fun createChannel(c: Context) {
        val ch = NotificationChannel(
            CHANNEL_ID, "Mode pilotage", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Session de pilotage en cours (bot pogodex-spoofer), avec son dernier compte rendu" }
        c.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun notifyState(c: Context) {
        syncEngine(c)
        // Prévient le service actif quand l'état du pilotage change.
        val active = active(c)
        if (active != prefs(c).getBoolean("wasActive", false)) {
            prefs(c).edit().putBoolean("wasActive", active).apply()
            ActiveService.pilotChanged()
            if (active) startPolling(c) else stopPolling()
        }
        val nm = c.getSystemService(NotificationManager::class.java)
        if (!active(c)) {
            // Un échec de notification ne doit pas faire échouer l'appelant.
            runCatching { nm.cancel(NOTIFICATION_ID) }
            return
        }
        val stop = PendingIntent.getBroadcast(
            c, 0, Intent(c, StopReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(c, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Mode pilotage actif")
            .setContentText(status(c) ?: "En attente du bot")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, "Arrêter", stop).build())
            .build()
        runCatching { nm.notify(NOTIFICATION_ID, n) }
            .onFailure { Log.w(TAG, "notification impossible", it) }
    }

    /** Le bouton « Arrêter » de la notification. */
    class StopReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pending = goAsync()
            set(context, false) { error ->
                if (error != null) Log.w(TAG, "Arrêt du pilotage impossible : $error")
                pending.finish()
            }
        }
    }
}
