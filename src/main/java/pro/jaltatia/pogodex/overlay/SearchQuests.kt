/*
 * Queries the server for quests off the main thread, stores results or an error message on the
 * panel, and renders before and after; searching is cleared on every outcome.
 */
package pro.jaltatia.pogodex.overlay

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pro.jaltatia.pogodex.coords.CoordsClient

/** Lance la recherche serveur et rend les résultats ; sans centre connu,
 * les quêtes les plus fraîches d'abord. */
internal suspend fun QuestPanel.searchQuests(center: Pair<Double, Double>?, token: String, spec: JSONObject, radius: Int) {
    render()
    try {
        val found = withContext(Dispatchers.IO) {
            CoordsClient.questSearch(token, spec, center, radius)
        }
        // Without a center, latest expiry comes first; a missing expiry counts as 0, so expiries
        // 5, null, 9 order as 9, 5, null.
        results = if (center == null) found.sortedByDescending { expiresAt(it) ?: 0L } else found
        updatedAt = System.currentTimeMillis()
    } catch (e: CancellationException) {
        // Rethrown so cancellation isn't reported as a search error.
        throw e
    } catch (e: Exception) {
        Log.w("PogodexQuests", "recherche", e)
        error = e.message ?: "Erreur de recherche"
    } finally {
        searching = false
    }
    render()
    HubBubble.changed()
}
