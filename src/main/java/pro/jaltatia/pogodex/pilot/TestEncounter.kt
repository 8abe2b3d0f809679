package pro.jaltatia.pogodex.pilot

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import pro.jaltatia.pogodex.scan.ScanService

/** Essai manuel d'une rencontre : ouvre la rencontre `target`, relève le cooldown,
 *  puis fuit. */
suspend fun testEncounter(app: Context, svc: ScanService, target: String) {
    val s = PilotSettings(app)
    if (!PilotEngine.openEncounter(app, svc, s, target)) { Log.i("PogodexPilot", "essai : rencontre introuvable"); return }
    svc.tap(s.throwX, s.ballY)
    delay(700)
    val cd = PilotEngine.readCooldown(svc)
    Log.i("PogodexPilot", "essai : cooldown ${cd?.let { "${it / 1000} s" } ?: "aucun"}")
    svc.tap(s.fleeX, s.fleeY)       // fuir la rencontre
}
