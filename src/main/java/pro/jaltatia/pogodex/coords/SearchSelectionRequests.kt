package pro.jaltatia.pogodex.coords

import android.util.Log
import org.json.JSONObject

private fun searchSelectionRequests(requests: List<() -> List<JSONObject>>, found: ArrayList<JSONObject>) {
    for (call in requests) {
        try {
            found.addAll(call())
        } catch (e: CoordsClient.CoordsException) {
            // Cooldown frappé en plein envoi : on arrête là, on garde ce qui est déjà
            // récupéré. La borne de reprise est mémorisée.
            if (e.retryAfter == null || found.isEmpty()) throw e
            Log.w("PogodexCoords", "recherche interrompue par le cooldown", e)
            // Reached only when found already holds results and retryAfter is set; otherwise the
            // exception propagates. Later requests are never sent.
            CoordsBubble.partialRetry = e.retryAfter
            break
        }
    }
}
