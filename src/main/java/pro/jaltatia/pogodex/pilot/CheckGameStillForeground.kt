package pro.jaltatia.pogodex.pilot

import android.content.Context
import kotlinx.coroutines.delay
import pro.jaltatia.pogodex.scan.ScanService

/** Après 5 s, arrête le pilotage si le jeu n'est plus au premier plan. */
internal suspend fun checkGameStillForeground(c: Context, pkg: String) {
    delay(5_000)
    val fg = ScanService.instance?.foreground
    if (fg != "com.nianticlabs.pokemongo") PilotEngine.halt(c, "jeu quitté (${PilotEngine.label(c, pkg)})")
}
