package pro.jaltatia.pogodex.alerts

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONArray
import pro.jaltatia.pogodex.web.MainActivity
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

/**
 * Alertes des manquants : chaque entrée reçue est planifiée via WorkManager à l'heure
 * fournie, puis affichée une seule fois.
 */
object MissingAlerts {
    const val CHANNEL_ID = "missing_alerts"

    /** Extra de l'Intent : page d'arrivée, lue par MainActivity. */
    const val EXTRA_PAGE = "page"

    private const val PREFS = "missing_alerts"
    private const val KEY_SHOWN = "shown" // ids déjà notifiés (anti-doublon)
    /**
     * At most 400 shown ids are kept.
     */
    private const val MAX_SHOWN = 400 // nombre maximal d'ids retenus

    // Seuls ces groupes déclenchent une alerte ; un autre groupe est rejeté ici,
    // avant toute planification ou persistance.
    private val GROUPS = setOf("news", "releases")

    // Nom court + #ancre simple uniquement.
    private val PAGE = Regex("^[a-z-]+\\.html(#[\\w/=%.-]*)?$")

    /** Renvoie la page si elle a la forme attendue, sinon null. */
    fun safePage(page: String?) = page?.takeIf { it.matches(PAGE) }

    /**
     * Consigne ou annule les notifications programmées pour ce groupe ; ne touche que
     * les ids de CE groupe, l'autre groupe reste intact.
     */
    fun schedule(context: Context, group: String, json: String) {
        // An unknown group returns before the JSON is parsed, so nothing is scheduled or
        // cancelled.
        if (group !in GROUPS) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val shown: Set<String> = prefs.getStringSet(KEY_SHOWN, emptySet()) ?: emptySet()
        val wm = WorkManager.getInstance(context)

        // Malformed JSON, or a non-object entry, throws. Work already enqueued stays, but
        // scheduled_$group is left as it was.
        val requested = JSONArray(json)
        val desired = LinkedHashSet<String>()
        val now = System.currentTimeMillis()
        for (i in 0 until requested.length()) {
            val entry = requested.getJSONObject(i)
            // Ids sharing their first 200 characters collapse into one alert.
            val id = entry.optString("id").take(200)
            // Already-shown ids stay out of desired, so any pending work for them is cancelled
            // below.
            if (id.isEmpty() || id in shown) continue
            desired += id
            // The delay is at minus now, floored at 0. For example, at = now + 60000 gives 60 s. A
            // past or missing "at" fires at once.
            val alert = OneTimeWorkRequestBuilder<AlertWorker>()
                .setInitialDelay((entry.optLong("at") - now).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("id" to id,
                    "title" to entry.optString("title").take(200),
                    "text" to entry.optString("text").take(500),
                    "page" to safePage(entry.optString("page")))) // null si la page est rejetée
                .build()
            // REPLACE swaps pending work for the new time and text. The name ignores the group, so
            // the same id in both groups is a single work item.
            wm.enqueueUniqueWork("alert:$id", ExistingWorkPolicy.REPLACE, alert)
        }

        // Annule aussi ce qui a quitté la sélection.
        val obsolete = prefs.getStringSet("scheduled_$group", emptySet()) ?: emptySet()
        // For example, last time {a, b} and now {b, c} cancels only a.
        for (id in obsolete - desired) wm.cancelUniqueWork("alert:$id")
        // Saved only after every entry was enqueued.
        prefs.edit().putStringSet("scheduled_$group", desired).apply()
    }

    @Synchronized
    internal fun show(context: Context, id: String, title: String, text: String, page: String?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val shown = prefs.getStringSet(KEY_SHOWN, emptySet()) ?: emptySet()
        // This stops a replaced or repeated work run from notifying twice.
        if (id in shown) return  // déjà notifié

        // Ouvre MainActivity sur la page fournie, en réutilisant l'activité existante.
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        ).putExtra(EXTRA_PAGE, page)
        // The request code comes from the id. Two ids with equal hashes share one PendingIntent,
        // and the later page wins.
        val content = PendingIntent.getActivity(
            context, id.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification: Notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(text)
            // BigTextStyle déplie si besoin, car ContentText tronque.
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(content)
            .setAutoCancel(true)
            .build()

        // Une notification refusée n'empêche pas d'enregistrer l'id comme montré.
        runCatching {
            // Ids with equal hashes replace each other's notification.
            context.getSystemService(NotificationManager::class.java).notify(id.hashCode(), notification)
        }

        // Mémoire bornée aux ids les plus récents.
        prefs.edit().putStringSet(KEY_SHOWN, (shown + id).toList().takeLast(MAX_SHOWN).toSet()).apply()
    }

    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Alertes des manquants",
            NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Actus et sorties à venir avec des Pokémon qui vous manquent"
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
