package pro.jaltatia.pogodex.coords

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Boucle de rafraîchissement : attend d'abord `delayMs`, puis, tant que l'attente imposée par le
 * serveur court (avec un jeton de spawn), affiche la bulle et patiente ; sinon rafraîchit et attend
 * la prochaine tranche de 2 minutes.
 */
private suspend fun CoroutineScope.restart(delayMs: Long) {
    if (delayMs > 0) delay(delayMs)
    if (!isActive) return
    while (true) {
        if (CoordsBubble.cooldownUntil > System.currentTimeMillis() && CoordsBubble.ctx?.let { CoordsSettings.spawnToken(it) } != null) {
            CoordsBubble.setLoading(false)
            CoordsBubble.render()
            delay(CoordsBubble.cooldownUntil - System.currentTimeMillis())
            continue // fin de l'attente : on repasse par le refresh
        }
        CoordsBubble.refresh()
        if (CoordsBubble.cooldownUntil <= System.currentTimeMillis()) delay(120_000L - System.currentTimeMillis() % 120_000L)
        // sinon pas de délai : la boucle attend la fin de l'attente imposée
        if (!isActive) return
    }
}
