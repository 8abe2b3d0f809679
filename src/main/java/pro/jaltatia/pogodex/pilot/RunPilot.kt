/*
 * Starts the embedded pilot mode by watching the screen, showing the hub bubble with spawns open
 * and docking the coordinates bubble. It then repeats PilotEngine.round until the scope is
 * cancelled, reporting the summary after each round.
 */
package pro.jaltatia.pogodex.pilot

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.overlay.HubBubble
import java.util.concurrent.CancellationException

/** Boucle du mode pilotage embarqué : enchaîne les tours tant que le scope est actif
 *  et rend compte de l'état après chaque tour. */
suspend fun CoroutineScope.runPilot(app: Context) {
    Log.i("PogodexPilot", "mode pilotage embarqué : démarrage")
    PilotEngine.watchScreen(app, true)
    if (!HubBubble.shown && HubBubble.canShow(app)) HubBubble.show(app)
    HubBubble.openSpawnsForPilot(app)
    CoordsBubble.pilotDocked = true
    PilotEngine.report(app, "Pilotage par le téléphone : démarrage")
    while (isActive) {
        try { PilotEngine.round(app) } catch (e: Throwable) {
            // Rethrowing lets cancellation end the loop instead of being logged as a failed round.
            if (e is CancellationException) throw e
            Log.w("PogodexPilot", "tour en erreur", e)
            PilotEngine.last = "erreur : ${e.message ?: e.javaClass.simpleName}"
            // Waits before the next round so a repeatedly failing round does not retry without
            // pause.
            delay(10_000)
        }
        PilotEngine.report(app, PilotEngine.summary())
    }
}
