package pro.jaltatia.pogodex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import pro.jaltatia.pogodex.pilot.Pilot
import pro.jaltatia.pogodex.scan.live.LiveScan

/**
 * Service de premier plan qui garde l'appli en vie tant qu'un scan assisté ou le pilotage
 * tourne. Sa notification dit ce qui est actif ; il s'arrête quand plus rien ne l'est.
 */
class ActiveService : Service() {

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val what = active(this)
        // Démarré au premier plan dans tous les cas, comme startForegroundService l'exige.
        startForeground(NOTIFICATION_ID, notification(what), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (what.isEmpty()) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(what: List<String>): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentTitle("Pogodex actif")
            .setContentText(what.joinToString(" · ").ifEmpty { "Arrêt…" })
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    companion object {
        const val CHANNEL_ID = "active"
        private const val NOTIFICATION_ID = 7302

        private var app: Context? = null
        @Volatile private var running = false

        /** Canal de la notification ; garde le contexte de l'appli pour [refresh]. */
        fun createChannel(c: Context) {
            app = c.applicationContext
            c.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Fonctions actives", NotificationManager.IMPORTANCE_LOW))
        }

        /** Ce qui tourne en ce moment. */
        private fun active(c: Context) = listOfNotNull(
            "Scan assisté".takeIf { LiveScan.running },
            "Mode pilotage".takeIf { Pilot.active(c) },
        )

        /** Met à jour la notification : démarre le service s'il y a du nouveau, l'arrête sinon. */
        fun refresh() {
            val c = app ?: return
            val intent = Intent(c, ActiveService::class.java)
            if (active(c).isNotEmpty()) c.startForegroundService(intent)
            else if (running) c.stopService(intent)
        }

        /** Le pilotage a démarré ou s'est arrêté. */
        fun pilotChanged() = refresh()
    }
}
