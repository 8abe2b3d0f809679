package pro.jaltatia.pogodex.coords

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun pilotNext(
    c: Context,
    r: JSONObject,
    done: (String) -> Unit,
    token: String?,
) {
    try {
        val s = withContext(Dispatchers.IO) { pilotFetch(token!!, r) }
        // expiration : fin de présence du Pokémon, sinon dans une heure
        CoordsSettings.setRevealed(
            c,
            CoordsBubble.spawnKey(r),
            s,
            CoordsBubble.despawnAt(r) ?: (System.currentTimeMillis() + 3600000),
        )
        CoordsStats.revealed(c, CoordsBubble.spawnKey(r), s, r) // stats
        if (CoordsBubble.active) CoordsBubble.render()
        done(if (GpsJoystick.teleport(c, s)) "ok $s" else "erreur : GPS JoyStick injoignable")
    } catch (e: CoordsClient.CoordsException) {
        if (e.retryAfter != null) {
            CoordsBubble.cooldownUntil = maxOf(
                CoordsBubble.cooldownUntil,
                System.currentTimeMillis() + e.retryAfter * 1000L,
            )
            if (CoordsBubble.active) CoordsBubble.render()
            done("attente ${e.retryAfter}")
        } else done("erreur : ${e.message ?: "coordonnées indisponibles"}")
    } catch (e: Exception) {
        done("erreur : ${e.message ?: e.javaClass.simpleName}")
    }
}
