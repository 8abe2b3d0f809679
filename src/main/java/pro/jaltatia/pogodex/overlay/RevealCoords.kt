package pro.jaltatia.pogodex.overlay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.jaltatia.pogodex.coords.CoordsClient

/**
 * Demande les coordonnées correspondant au code, hors du thread principal.
 */
suspend fun revealCoords(token: String, code: String): String =
    withContext(Dispatchers.IO) { CoordsClient.reveal(token, code) }
