// The pilot from the start (part of Start): the profile linked on the Pogodex server stand-in and the pilot
// set on through the bridge. The site's right to pilot stays refused here (only a test grants it): the run
// prints the server's refusal, the app's state and what the bot gets back.
package pro.jaltatia.pogodex

import org.robolectric.shadows.ShadowToast
import pro.jaltatia.pogodex.pilot.botAsks
import pro.jaltatia.pogodex.pilot.linkedApp
import pro.jaltatia.pogodex.stubs.PogodexServer

fun showPilot(server: PogodexServer) {
    val bridge = linkedApp(server).bridge()
    val toasts = ShadowToast.shownToastCount()
    bridge.setPilot(true)
    idleUntil { ShadowToast.shownToastCount() > toasts }
    println("\npilotage       : ${ShadowToast.getTextOfLatestToast()} ; « ${bridge.pilotSummary()} »")
    println("bot            : reçoit « ${botAsks(mapOf("etat" to "2 tours")).orEmpty()} » (pas de session)")
}
