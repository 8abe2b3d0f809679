package pro.jaltatia.pogodex.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Point d'entrée des alertes d'extraction. L'affichage de la notification est délégué
 * à ExtractionAlerts, et les champs sont tronqués (title 200, text 500).
 */
class ExtractionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status becomes empty, which ExtractionAlerts shows with the finished icon.
        val status = intent.getStringExtra("status").orEmpty()
        // Champs bornés défensivement ; titre par défaut si vide.
        val title = intent.getStringExtra("title").orEmpty().take(200).ifEmpty { "Extraction du jeu" }
        val text = intent.getStringExtra("text").orEmpty().take(500)
        // The URL is not truncated here. Only https links become clickable.
        ExtractionAlerts.show(context, status, title, text, intent.getStringExtra("url"))
    }
}
