package pro.jaltatia.pogodex

import android.app.Application
import pro.jaltatia.pogodex.alerts.ExtractionAlerts
import pro.jaltatia.pogodex.alerts.MissingAlerts
import pro.jaltatia.pogodex.pilot.Pilot
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.ScanStats

/** Crée les canaux de notification au démarrage du processus, avant tout envoi (y compris d'un récepteur). */
class PogodexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MissingAlerts.createChannel(this)
        ExtractionAlerts.createChannel(this)
        ScanStats.init(this)
        ScanConfig.load(this)
        ActiveService.createChannel(this)
        Pilot.createChannel(this)
        // Une session de pilotage en cours reprend avec le processus.
        if (Pilot.active(this)) {
            Pilot.resume(this)
            Pilot.startPolling(this)
        }
    }
}
