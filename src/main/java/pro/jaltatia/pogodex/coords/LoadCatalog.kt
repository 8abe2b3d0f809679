package pro.jaltatia.pogodex.coords

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Afterwards catalogError is non-null exactly when catalog is null.
 */
suspend fun loadCatalog(token: String?) {
    CoordsBubble.catalogError = null  // remis à zéro à chaque chargement
    CoordsBubble.catalog = try {
        // No request is made without a token.
        if (token == null) {
            CoordsBubble.catalogError = "Compte pogocoordinates.com non relié : costumes du moment indisponibles."
            null
        } else withContext(Dispatchers.IO) { fetchCatalog(token) }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled load is not reported as a catalogue error.
        throw e
    } catch (e: Exception) {
        // Échec : pas de catalogue, l'erreur est retenue.
        Log.w("PogodexCoords", "catalogue", e)
        CoordsBubble.catalogError = "Costumes du moment indisponibles : ${e.message}"
        null
    }
    // Sélecteur ouvert : le repeindre avec le catalogue.
    if (CoordsBubble.picking) CoordsBubble.drawPicker()
}
