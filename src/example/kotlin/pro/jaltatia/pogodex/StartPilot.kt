// The pilot from the start (part of Start): the profile linked on the Pogodex server stand-in, the pilot
// set on through the bridge (run by the site's bot), its notification, the bot's report and the code the
// bot gets back, then the notification's stop action; printing each step.
package pro.jaltatia.pogodex

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.pilot.Pilot
import pro.jaltatia.pogodex.pilot.botAsks
import pro.jaltatia.pogodex.pilot.linkedApp
import pro.jaltatia.pogodex.stubs.PogodexServer

fun showPilot(server: PogodexServer) {
    val app = RuntimeEnvironment.getApplication()
    val bridge = linkedApp(server).bridge()
    val shown = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications }
    bridge.setPilotOnPhone(false)
    bridge.setPilot(true)
    idleUntil { shown().isNotEmpty() }
    println("\npilotage       : session ${server.accounts.getValue("dresseuse").pilotCode} sur le serveur, « ${bridge.pilotSummary()} »")
    val n = shown().single()
    println("notification   : ${n.extras.getString("android.title")} / ${n.extras.getCharSequence("android.text")} [${n.actions.joinToString { it.title }}]")
    println("bot            : compte rendu envoyé, reçoit « ${botAsks(mapOf("etat" to "2 tours"))} » ; « ${bridge.pilotSummary()} »")
    n.actions.single().actionIntent.send()
    idleUntil { shown().isEmpty() }
    println("« Arrêter »    : session ${server.accounts.getValue("dresseuse").pilotCode ?: "fermée"}, « ${bridge.pilotSummary()} »")
}
