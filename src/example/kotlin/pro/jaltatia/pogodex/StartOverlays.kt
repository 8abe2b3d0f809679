// The overlays from the start (part of Start): the coordinates API, moonani and the game's map server
// stand-ins with a few spawns, quests and gyms around a phone placed for the run; the hub is shown as its
// settings switch would show it, then the spawn bubble, the quest panel and the gyms panel, printing
// what each shows.
package pro.jaltatia.pogodex

import android.app.Application
import java.time.Instant
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.CoordsSettings
import pro.jaltatia.pogodex.gyms.GymSettings
import pro.jaltatia.pogodex.overlay.HubBubble
import pro.jaltatia.pogodex.overlay.QuestPanel
import pro.jaltatia.pogodex.overlay.closeOverlays
import pro.jaltatia.pogodex.overlay.installJoystick
import pro.jaltatia.pogodex.overlay.placePhone
import pro.jaltatia.pogodex.overlay.tap
import pro.jaltatia.pogodex.overlay.windowTexts
import pro.jaltatia.pogodex.stubs.CoordsServer
import pro.jaltatia.pogodex.stubs.GameMapServer
import pro.jaltatia.pogodex.stubs.Hosts
import pro.jaltatia.pogodex.stubs.MoonaniServer

fun showOverlays(app: Application) {
    val coords = CoordsServer().start()
    val moonani = MoonaniServer().start()
    val map = GameMapServer().start()
    Hosts.route(mapOf("coordinates-api.pokemongopro.com" to coords.url, "moonani.com" to moonani.url,
        "niantic-social-api.nianticlabs.com" to map.url))
    placePhone(48.8584, 2.2945)
    installJoystick()
    coords.tokens["a.b.c"] = "dresseuse"
    CoordsSettings.setToken(app, "a.b.c")
    CoordsSettings.update(app, JSONObject().put("teleport", true))
    val soon = { m: Long -> Instant.now().plusSeconds(m * 60) }
    coords.spawns += JSONObject().put("pokemon_id", 25).put("shiny", true).put("iv_percent", 100)
        .put("lat", 48.8590).put("lng", 2.2950).put("despawn_at", soon(12).toString())
    coords.spawns += JSONObject().put("pokemon_id", 150).put("shiny", true).put("iv_percent", 91)
        .put("lat", 48.90).put("lng", 2.40).put("despawn_at", soon(6).toString())
    moonani.spawns += JSONObject().put("number", 1).put("name", "Bulbasaur").put("latitude", 48.86).put("longitude", 2.30)
        .put("endTime", soon(20).epochSecond).put("iv", 100.0).put("attack", 15).put("defense", 15).put("hp", 15)
    coords.quests += JSONObject().put("quest_title", "Attraper 5 Pokémon").put("reward_type", "Pokemon")
        .put("pokemon_id", 25).put("lat", 48.86).put("lng", 2.30).put("expires_at", soon(600).toString())
    for ((id, dLng) in listOf("est" to 0.004, "ouest" to -0.002, "loin" to 0.008)) {
        map.gyms += JSONObject().put("id", id).put("lat", 48.8584).put("lng", 2.2945 + dLng).put("team", "VALOR")
    }

    HubBubble.show(app)
    println("\nbulle hub      : ${windowTexts()}")
    tap("Spawns")
    idleUntil { CoordsBubble.rows.isNotEmpty() }
    CoordsBubble.tick()
    println("bulle spawns   : ${windowTexts().drop(20)}")
    tap("Coords")
    idleUntil { shadowOf(app).peekNextStartedService() != null }
    shadowOf(app).nextStartedService?.let { println("téléportation  : ${it.action} ${it.getFloatExtra("lat", 0f)},${it.getFloatExtra("lng", 0f)}") }
    tap("Quêtes")
    idleUntil { QuestPanel.results.isNotEmpty() }
    println("quêtes         : ${QuestPanel.results.map { it.optString("quest_title") }}")
    tap("Arènes")
    idleUntil { GymSettings.gyms(app).isNotEmpty() }
    println("arènes         : ${GymSettings.gyms(app).map { it.id }} (ordre de tournée)")
    closeOverlays()
    listOf(coords::stop, moonani::stop, map::stop).forEach { it() }
}
