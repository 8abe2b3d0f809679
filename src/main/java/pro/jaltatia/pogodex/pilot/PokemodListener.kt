package pro.jaltatia.pogodex.pilot

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Lit les notifications de Pokemod : chaque annonce d'un 100 % (ou d'un shiny) part au pilote,
 * avec l'action de la notification, qui téléporte le perso sur le point.
 */
class PokemodListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != POKEMOD) return
        val n = sbn.notification
        val text = listOfNotNull(
            n.extras.getCharSequence(Notification.EXTRA_TITLE),
            n.extras.getCharSequence(Notification.EXTRA_TEXT),
        ).joinToString(" ")
        if (!ANNOUNCE.containsMatchIn(text)) return
        val shiny = text.contains('\u2728') || SHINY.containsMatchIn(text)
        PilotEngine.onHundo(this, shiny, text, n.contentIntent ?: n.actions?.firstOrNull()?.actionIntent)
    }

    companion object {
        const val POKEMOD = "com.pokemod.app.public"
        private val ANNOUNCE = Regex("\u2728|100\\s*%|\ud83d\udcaf|shundo", RegexOption.IGNORE_CASE)
        private val SHINY = Regex("shiny|shundo", RegexOption.IGNORE_CASE)
    }
}
