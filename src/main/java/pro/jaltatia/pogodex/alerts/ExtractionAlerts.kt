package pro.jaltatia.pogodex.alerts

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Alertes « début / fin d'extraction » du jeu sur le serveur.
 *
 * L'icône dépend du statut : en cours, erreur, ou terminé. Un lien https éventuel rend
 * la notification cliquable.
 */
object ExtractionAlerts {
    const val CHANNEL_ID = "extraction"
    private const val TAG = "extraction"

    /**
     * This must run before show() posts on this channel.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID, "Extraction du jeu",
            NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Début et fin des passages de l'extracteur sur le serveur"
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun show(context: Context, status: String, title: String, text: String, url: String?) {
        // Any status other than "running" or "error", including an empty one, gets the finished
        // icon.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(
                when (status) {
                    "running" -> android.R.drawable.stat_notify_sync
                    "error" -> android.R.drawable.stat_notify_error
                    else -> android.R.drawable.stat_sys_download_done
                }
            )
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .apply {
                // On n'ouvre que les liens https.
                if (url != null && url.startsWith("https://")) {
                    // NEW_TASK is set because the link opens outside the app, in whatever handles
                    // the https URL.
                    val open = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Request code 0 with UPDATE_CURRENT means all these notifications share one
                    // PendingIntent, so the newest URL replaces the previous one.
                    setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
            }
            .build()
        // Une notification perdue ne doit pas tuer la réception.
        runCatching {
            // The fixed tag and id 0 make each new extraction alert replace the last one instead
            // of stacking.
            context.getSystemService(NotificationManager::class.java)
                .notify(TAG, 0, notification)
        }
    }
}
