package pro.jaltatia.pogodex.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings as SystemSettings
import android.webkit.JavascriptInterface
import android.widget.Toast
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import pro.jaltatia.pogodex.admin.WirelessDebugging
import pro.jaltatia.pogodex.alerts.MissingAlerts
import pro.jaltatia.pogodex.coords.CoordsAccount
import pro.jaltatia.pogodex.coords.CoordsSettings
import pro.jaltatia.pogodex.coords.FavoritesAccount
import pro.jaltatia.pogodex.coords.GpsJoystick
import pro.jaltatia.pogodex.coords.ObtainedMarks
import pro.jaltatia.pogodex.coords.UniqueSpecimens
import pro.jaltatia.pogodex.gyms.GymSettings
import pro.jaltatia.pogodex.overlay.ClockCities
import pro.jaltatia.pogodex.overlay.HubBubble
import pro.jaltatia.pogodex.pilot.ClaudeVision
import pro.jaltatia.pogodex.pilot.Pilot
import pro.jaltatia.pogodex.pilot.PilotSettings
import pro.jaltatia.pogodex.scan.PlayerResources
import pro.jaltatia.pogodex.scan.ScanConfig
import pro.jaltatia.pogodex.scan.ScanService
import pro.jaltatia.pogodex.scan.ScanSettings
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.ScannedPokemon
import pro.jaltatia.pogodex.scan.routine.RoutinePlayer
import pro.jaltatia.pogodex.scan.routine.RoutineStore
import pro.jaltatia.pogodex.stamps.StampStore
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

    /** Lie ce téléphone au profil [deviceId] : tampons, coordonnées et favoris. */
    @JavascriptInterface fun link(deviceId: String) {
        StampStore.link(c, deviceId)
        CoordsAccount.link(c, deviceId)
        FavoritesAccount.link(c, deviceId)
    }

    @JavascriptInterface fun stampLists(): String = JSONArray(StampStore.lists(c).map { l ->
        JSONObject().put("id", l.id).put("name", l.name).put("points", JSONArray(l.points.map {
            JSONObject().put("id", it.id).put("name", it.name).put("lat", it.lat).put("lng", it.lng)
        }))
    }).toString()
    @JavascriptInterface fun stampListsStale() = StampStore.stale(c)
    /** Bloquant (réseau) ; rend l'erreur, ou null. */
    @JavascriptInterface fun fetchStampLists() = runCatching { StampStore.fetch(c) }.exceptionOrNull()?.message
    @JavascriptInterface fun followStampList(listId: Long) = StampStore.follow(c, listId)
    @JavascriptInterface fun followedStampList() = StampStore.followed(c)?.id ?: 0L
    @JavascriptInterface fun stamped(listId: Long) = JSONArray(StampStore.stamped(c, listId)).toString()
    @JavascriptInterface fun stampListDoneAt(listId: Long) = StampStore.doneAt(c, listId) ?: 0L
    @JavascriptInterface fun setStamped(listId: Long, pointId: String, value: Boolean) =
        StampStore.lists(c).firstOrNull { it.id == listId }?.let { StampStore.setStamped(c, it, pointId, value) } ?: false
    @JavascriptInterface fun resetStampList(listId: Long) = StampStore.reset(c, listId)
    @JavascriptInterface fun syncStamps() = StampStore.sync(c)
    @JavascriptInterface fun teleport(coords: String) = GpsJoystick.teleport(c, coords)

    @JavascriptInterface fun coordsSettings() = CoordsSettings.toJson(c).toString()
    @JavascriptInterface fun updateCoordsSettings(json: String) = activity.runOnUiThread { CoordsSettings.update(c, JSONObject(json)) }
    @JavascriptInterface fun setWantedSpawns(json: String) = CoordsSettings.setWanted(c, json)
    /** Rend l'erreur, vide si le jeton est accepté (il part alors au compte). */
    @JavascriptInterface fun setCoordsToken(raw: String) = CoordsSettings.setToken(c, raw).also { if (it.isEmpty()) CoordsAccount.save(c) }
    @JavascriptInterface fun gymSettings() = GymSettings.toJson(c).toString()
    @JavascriptInterface fun setGymProfile(json: String) = GymSettings.setProfile(c, JSONObject(json))
    @JavascriptInterface fun clockCities() = ClockCities.toJson(c).toString()
    @JavascriptInterface fun setClockCities(json: String) = activity.runOnUiThread { ClockCities.setChosen(c, json); HubBubble.changed() }
    @JavascriptInterface fun obtainedMarks() = ObtainedMarks.json(c)
    @JavascriptInterface fun ackObtainedMarks(ids: String) = ObtainedMarks.ack(c, ids)
    @JavascriptInterface fun saveUniqueSpecimens(json: String) = UniqueSpecimens.save(c, json)

    /** Affiche ou retire la bulle ; sans le droit de superposition, ouvre le réglage qui le donne. */
    @JavascriptInterface fun showHub(on: Boolean) = activity.runOnUiThread {
        if (!on) HubBubble.hide()
        else if (HubBubble.canShow(c)) HubBubble.show(c)
        else activity.startActivity(Intent(SystemSettings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${c.packageName}")))
    }
    @JavascriptInterface fun requestLocation() = activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2)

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

    /** Lance ou arrête le pilotage ; un refus du serveur s'affiche. */
    @JavascriptInterface fun setPilot(on: Boolean) = Pilot.set(c, on) { err -> err?.let { Toast.makeText(c, "Pilotage : $it", Toast.LENGTH_LONG).show() } }
    @JavascriptInterface fun setPilotOnPhone(on: Boolean) = Pilot.setOnPhone(c, on)
    @JavascriptInterface fun pilotSummary() = Pilot.summary(c)
    @JavascriptInterface fun pilotSettings() = PilotSettings.toJson(c).toString()
    @JavascriptInterface fun updatePilotSettings(json: String) = PilotSettings.update(c, JSONObject(json))
    /** Clé, modèle, activation : un champ absent reste tel quel ; clé vide : effacée. */
    @JavascriptInterface fun saveClaude(json: String) = JSONObject(json).let { o ->
        ClaudeVision.save(c, o.optString("key", null), o.optString("model", null), if (o.has("enabled")) o.getBoolean("enabled") else null)
    }
    @JavascriptInterface fun claudeState() = ClaudeVision.state(c).toString()
    /** Bloquant (réseau) ; rend l'erreur, ou null. */
    @JavascriptInterface fun testClaude() = runBlocking { ClaudeVision.test(c) }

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
