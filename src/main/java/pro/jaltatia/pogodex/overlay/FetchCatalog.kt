package pro.jaltatia.pogodex.overlay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.jaltatia.pogodex.coords.CoordsClient

/**
 * Charge le catalogue en tâche de fond et le mémorise. Silencieux en cas
 * d'échec.
 */
private suspend fun fetchCatalog(token: String) {
    // On failure the previous catalog is kept and nothing is reported.
    runCatching { withContext(Dispatchers.IO) { CoordsClient.questCatalog(token) } }
        .onSuccess { QuestPanel.catalog = it }
}
