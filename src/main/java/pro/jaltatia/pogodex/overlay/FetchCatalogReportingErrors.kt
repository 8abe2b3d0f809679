package pro.jaltatia.pogodex.overlay

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.jaltatia.pogodex.coords.CoordsClient

/**
 * Variante qui signale l'échec au panneau, puis redessine le formulaire
 * s'il est ouvert.
 */
private suspend fun fetchCatalogReportingErrors(token: String) {
    runCatching { withContext(Dispatchers.IO) { CoordsClient.questCatalog(token) } }
        .onSuccess {
            QuestPanel.catalog = it
            // Success clears any error left by an earlier failed attempt.
            QuestPanel.catalogError = null
        }
        .onFailure { e ->
            Log.w("PogodexQuests", "catalogue", e)
            QuestPanel.catalogError = e.message ?: "Options des quêtes indisponibles"
        }
    // Runs after either outcome, so an open form shows the new options or the error.
    if (QuestPanel.formOpen) QuestPanel.render()
}
