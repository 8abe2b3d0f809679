package pro.jaltatia.pogodex.web

import android.app.Activity
import android.webkit.JavascriptInterface
import org.json.JSONObject
import pro.jaltatia.pogodex.admin.WirelessDebugging
import pro.jaltatia.pogodex.alerts.MissingAlerts
import pro.jaltatia.pogodex.scan.PlayerResources
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.ScanService
import pro.jaltatia.pogodex.scan.ScanSettings
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.ScannedPokemon
import pro.jaltatia.pogodex.scan.routine.RoutinePlayer
import pro.jaltatia.pogodex.scan.routine.RoutineStore
import pro.jaltatia.pogodex.sync.DataStore
import pro.jaltatia.pogodex.sync.ImageStore
import pro.jaltatia.pogodex.sync.Settings
import pro.jaltatia.pogodex.sync.WebStore

/**
 * Pont natif (niveau 10) exposé à la webapp sous le nom [NAME]. Les appels arrivent hors du fil
 * principal : ce qui bloque y reste, ce qui montre une interface passe sur le fil principal.
 */
class NativeBridge(private val activity: Activity) {
    private val c = activity.applicationContext
    private val settings = Settings(c)

    @JavascriptInterface fun scheduleAlerts(group: String, json: String) = MissingAlerts.schedule(c, group, json)

    @JavascriptInterface fun enableWirelessDebugging() = activity.runOnUiThread { WirelessDebugging.enable(activity) }
    @JavascriptInterface fun wirelessDebuggingEnabled() = WirelessDebugging.isEnabled(c)
    @JavascriptInterface fun canEnableWirelessDebuggingDirectly() = WirelessDebugging.canEnableDirectly(c)

    @JavascriptInterface fun scanSettings() = ScanSettings.toJson(c).toString()
    @JavascriptInterface fun updateScanSettings(json: String) = ScanSettings.update(c, JSONObject(json))
    @JavascriptInterface fun scanStats() = ScanStats.toJson().toString()
    @JavascriptInterface fun scanConfig() = ScanConfig.toJson().toString()
    @JavascriptInterface fun playerResources() = PlayerResources.json(c)
    @JavascriptInterface fun scannedPokemon() = ScannedPokemon.json(c)
    @JavascriptInterface fun scannedVersion() = ScannedPokemon.version(c)

    /** Rejoue la routine enregistrée [name] ([tours] tours, 0 : sans fin) si le service d'accessibilité tourne. */
    @JavascriptInterface fun playRoutine(name: String, tours: Int) = activity.runOnUiThread {
        ScanService.instance?.let { RoutinePlayer(it, RoutineStore.load(c, name), tours) {}.start() }
    }

    @JavascriptInterface fun wifiOnly() = settings.wifiOnly
    @JavascriptInterface fun setWifiOnly(value: Boolean) { settings.wifiOnly = value }
    @JavascriptInterface fun lastSyncAt() = settings.lastSyncAt
    @JavascriptInterface fun lastSyncError() = settings.lastError
    @JavascriptInterface fun lastIntro() = settings.lastIntro
    @JavascriptInterface fun setLastIntro(value: String?) { settings.lastIntro = value }
    @JavascriptInterface fun webSeq() = WebStore.get(c).activeSeq
    @JavascriptInterface fun webSource() = WebStore.get(c).source
    @JavascriptInterface fun imageStats() = ImageStore.get(c).stats(DataStore.get(c).assets()).let {
        JSONObject().put("present", it.present).put("total", it.total).put("totalBytes", it.totalBytes)
            .put("missing", it.missing).toString()
    }

    companion object {
        const val NAME = "Pogodex"
    }
}
