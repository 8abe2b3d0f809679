/*
 * Exercises the spawn bubble overlay against three local stub servers. Hosts.route sends the two
 * outside host names to the coords and moonani stubs, and serverForApp points the app's own API at
 * the third. setUp places the phone, installs the joystick, registers a token with the coords stub
 * and seeds spawns from both sources. Each test opens a bubble, waits for CoordsBubble.rows to
 * fill and drives it by tapping overlay texts. It then checks the row order, saved reveals,
 * teleport service intents or the marks the webapp reads. tearDown closes the overlays and stops
 * every server.
 */
package pro.jaltatia.pogodex.coords

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pro.jaltatia.pogodex.bridge
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.overlay.HubBubble
import pro.jaltatia.pogodex.overlay.closeOverlays
import pro.jaltatia.pogodex.overlay.installJoystick
import pro.jaltatia.pogodex.overlay.placePhone
import pro.jaltatia.pogodex.overlay.tap
import pro.jaltatia.pogodex.overlay.windowTexts
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.CoordsServer
import pro.jaltatia.pogodex.stubs.Hosts
import pro.jaltatia.pogodex.stubs.MoonaniServer
import pro.jaltatia.pogodex.stubs.PogodexServer
import pro.jaltatia.pogodex.web.MainActivity

@RunWith(RobolectricTestRunner::class)
class CoordsBubbleTest {
    private val app by lazy { freshApp() }
    private lateinit var pogodex: PogodexServer
    private val coords = CoordsServer().start()
    private val moonani = MoonaniServer().start()
    /**
     * Gives the Instant m minutes from now; a negative m gives a time that has already passed.
     */
    private val inMin = { m: Int -> Instant.now().plusSeconds(m * 60L) }

    @Before fun setUp() {
        pogodex = serverForApp()
        // cooldownUntil is static state on CoordsBubble, so it outlives a test unless it is reset
        // here.
        CoordsBubble.cooldownUntil = 0L // l'attente d'un test précédent ne vaut pas ici
        Hosts.route(mapOf("coordinates-api.pokemongopro.com" to coords.url, "moonani.com" to moonani.url))
        placePhone(48.8584, 2.2945)
        installJoystick()
        // The coords stub accepts token a.b.c, and setToken receives the same token with a Bearer
        // prefix.
        coords.tokens["a.b.c"] = "dresseuse"
        CoordsSettings.setToken(app, "Bearer a.b.c")
        fun spawn(dex: Int, shiny: Boolean, lat: Double, lng: Double, min: Int) = JSONObject()
            .put("pokemon_id", dex).put("form_id", 0).put("shiny", shiny).put("iv_percent", 100)
            .put("lat", lat).put("lng", lng).put("despawn_at", inMin(min).toString()).put("level", 30)
        coords.spawns += spawn(25, true, 48.8590, 2.2950, 10)     // Pikachu chromatique, tout près
        coords.spawns += spawn(150, true, 48.9000, 2.4000, 5)     // Mewtwo, légendaire, plus loin
        coords.spawns += spawn(7, false, 48.8585, 2.2946, 20)     // pas chromatique : filtré par le serveur
        coords.spawns += spawn(4, true, 48.8585, 2.2946, -1)      // déjà parti
        // The moonani spawn uses that source's own field names, and its endTime is in epoch
        // seconds: Bulbasaur, dex 1, leaving in 15 minutes.
        moonani.spawns += JSONObject().put("number", 1).put("name", "Bulbasaur").put("latitude", 48.86)
            .put("longitude", 2.30).put("endTime", inMin(15).epochSecond).put("iv", 100.0)
            .put("attack", 15).put("defense", 15).put("hp", 15).put("level", 20)
    }

    @After fun tearDown() { closeOverlays(); pogodex.stop(); coords.stop(); moonani.stop() }

    /**
     * Reduces the bubble's current rows to dex numbers so their order can be compared.
     */
    private fun shown() = CoordsBubble.rows.map { it.optInt("pokemon_id") }

    @Test
    fun listsBothSourcesSortedCountsDownRevealsAndTeleports() {
        CoordsSettings.update(app, JSONObject().put("teleport", true))
        CoordsBubble.show(app)
        // Only three rows come back: dex 7 is not shiny and dex 4 left a minute ago. Mewtwo comes
        // first although it leaves soonest (5 min), then Bulbasaur (15 min) before Pikachu (10
        // min).
        idleUntil { CoordsBubble.rows.isNotEmpty() }
        // Légendaire d'abord, puis le despawn le plus tardif.
        assertEquals(listOf(150, 1, 25), shown())
        // tick refreshes the countdowns; Pikachu's ten minutes read as 10:00 or 9:xx, depending on
        // how many seconds have passed.
        CoordsBubble.tick()
        assertTrue(windowTexts().toString(), windowTexts().any { it.matches(Regex("(9|10):\\d\\d")) })

        // Par distance : le plus proche d'abord.
        tap("Distance")
        // From 48.8584,2.2945, Pikachu is under 100 m away, Bulbasaur about 0.4 km and Mewtwo
        // about 9 km.
        idleUntil { shown() == listOf(25, 1, 150) }
        assertEquals(listOf(25, 1, 150), shown())

        // The first row is now Pikachu, so Coords reveals its spot; the wait is on the reveal
        // saved under its spawnKey.
        tap("Coords")
        idleUntil { CoordsSettings.revealed(app, CoordsBubble.spawnKey(CoordsBubble.rows[0])) != null }
        assertEquals("48.859,2.295", CoordsSettings.revealed(app, CoordsBubble.spawnKey(CoordsBubble.rows[0])))
        // One reveal is counted, and because teleport was switched on through update, the
        // joystick's TELEPORT service is started with the revealed latitude.
        assertEquals(1, CoordsStats.total(app))
        val teleport = shadowOf(app).nextStartedService
        assertEquals("theappninjas.gpsjoystick.TELEPORT", teleport.action)
        assertEquals(48.859f, teleport.getFloatExtra("lat", 0f))
        assertTrue(windowTexts().contains("Aller"))
    }

    @Test
    fun aRateLimitShowsTheCooldown() {
        CoordsBubble.show(app)
        idleUntil { CoordsBubble.rows.isNotEmpty() }
        coords.perMinute = 1 // la recherche a pris la seule requête de la minute
        tap("Coords")
        // With one request per minute, the reveal is refused. The bubble records a cooldown of
        // about a minute, hence 50 to 60 seconds left and the "attente N s" text.
        idleUntil { CoordsBubble.cooldownUntil > 0 }
        val left = (CoordsBubble.cooldownUntil - System.currentTimeMillis()) / 1000
        assertTrue("$left", left in 50..60)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Trop de requêtes"))
        assertTrue(windowTexts().toString(), windowTexts().any { it.matches(Regex("attente \\d+ s")) })
    }

    @Test
    fun picksNarrowBothSources() {
        // The picks for dex 1 and 25 filter both sources: the coords rows lose Mewtwo, and the
        // moonani request carries mons=1,25.
        CoordsSettings.setPicks(app, listOf(CoordsSettings.Pick(1), CoordsSettings.Pick(25)))
        CoordsBubble.show(app)
        idleUntil { CoordsBubble.rows.size == 2 }
        assertEquals(setOf(1, 25), shown().toSet())
        assertTrue(moonani.requests.toString(), moonani.requests.any { it.contains("mons=1,25&") })
    }

    @Test
    fun thePilotGoesToAMoonaniSpawnWithoutAToken() {
        // With the token cleared, only the moonani source answers, so pilotNext goes to Bulbasaur
        // and reports "ok lat,lng" through its callback.
        CoordsSettings.setToken(app, "")
        CoordsBubble.show(app)
        idleUntil { CoordsBubble.rows.isNotEmpty() }
        var answer: String? = null
        CoordsBubble.pilotNext(app) { answer = it }
        idleUntil { answer != null }
        assertEquals("ok 48.86,2.3", answer)
        assertEquals(2.3f, shadowOf(app).nextStartedService.getFloatExtra("lng", 0f))
    }

    @Test
    fun aSpawnMarkedObtainedFromTheHubsBubbleReachesTheWebappUntilAcknowledgedOrCleared() {
        // The bridge is taken from a started activity so that obtainedMarks is read as the webapp
        // would read it.
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge()
        CoordsSettings.setPicks(app, listOf(CoordsSettings.Pick(25)))
        // The hub bubble's Spawns entry opens the same CoordsBubble whose rows are awaited below.
        HubBubble.show(app)
        tap("Spawns")
        idleUntil { CoordsBubble.rows.isNotEmpty() }
        // A row marked as obtained shows a text ending in " obtenu".
        val obtained = { windowTexts().any { it.endsWith(" obtenu") } }

        tap("Obtenu")
        assertTrue(windowTexts().toString(), obtained())
        val mark = JSONArray(bridge.obtainedMarks()).getJSONObject(0)
        // The mark carries the spawn's dex 25, its shiny flag, and iv100 true because iv_percent
        // was 100.
        assertEquals(listOf(25, true, true), listOf(mark.getInt("dex"), mark.getBoolean("shiny"), mark.getBoolean("iv100")))
        // Un second appui efface la marque.
        tap("Effacer")
        assertFalse(obtained())
        assertEquals("[]", bridge.obtainedMarks())

        tap("Obtenu")
        // Acknowledging the mark's id removes it from the bridge's list, just as Effacer did.
        bridge.ackObtainedMarks(JSONArray().put(JSONArray(bridge.obtainedMarks()).getJSONObject(0).getString("id")).toString())
        assertEquals("[]", bridge.obtainedMarks())
    }
}
