package pro.jaltatia.pogodex.overlay

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.CoordsClient
import pro.jaltatia.pogodex.coords.CoordsSettings

/** Débloque les coordonnées de la quête via le jeton : les mémorise jusqu'à
 * l'expiration de la quête (24 h par défaut) et rafraîchit la bulle. */
internal suspend fun QuestPanel.pickCoords(c: Context, q: JSONObject, token: String, code: String) {
    try {
        val s = withContext(Dispatchers.IO) { CoordsClient.reveal(token, code) }
        // Without a quest expiry, the reveal is kept 24 × 3 600 000 ms = 86 400 000 ms from now.
        CoordsSettings.setRevealed(
            c, key(q), s, expiresAt(q) ?: (System.currentTimeMillis() + 24L * 3600_000L),
        )
        CoordsBubble.use(c, s)
        if (ctx != null) render()
        HubBubble.changed()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(c, e.message ?: "Coordonnées indisponibles", Toast.LENGTH_LONG).show()
    }
}
