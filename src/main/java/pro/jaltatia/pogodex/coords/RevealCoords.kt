package pro.jaltatia.pogodex.coords

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Révèle les coordonnées d'un spawn, les mémorise puis les utilise. */
private suspend fun revealCoords(
    c: Context,
    spawnKey: String,
    r: JSONObject,
    token: String,
    lookupCode: String,
) {
    try {
        val s = withContext(Dispatchers.IO) { CoordsClient.reveal(token, lookupCode) }
        // expiration : fin de présence du Pokémon, sinon dans une heure
        CoordsSettings.setRevealed(c, spawnKey, s, CoordsBubble.despawnAt(r) ?: (System.currentTimeMillis() + 3600000))
        CoordsStats.revealed(c, spawnKey, s, r) // stats
        CoordsBubble.use(c, s, r)
        if (CoordsBubble.active) CoordsBubble.render()
    } catch (e: CoordsClient.CoordsException) {
        if (e.retryAfter != null) {
            CoordsBubble.cooldownUntil = maxOf(
                CoordsBubble.cooldownUntil,
                System.currentTimeMillis() + e.retryAfter * 1000L,
            )
            if (CoordsBubble.active) CoordsBubble.render()
        }
        Toast.makeText(c, e.message ?: "Coordonnées indisponibles", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(c, e.message ?: "Coordonnées indisponibles", Toast.LENGTH_LONG).show()
    }
}
