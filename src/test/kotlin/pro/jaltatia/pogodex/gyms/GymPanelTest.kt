/*
 * Opens GymPanel with the map stub in place of the social API host and checks the gyms it stores,
 * their route order, the daily visit count and the teleport on tap. setUp places the phone,
 * installs the joystick and seeds four gyms on an east-west line. The first of them has a raid
 * that hatched a minute ago and ends in 30 minutes.
 */
package pro.jaltatia.pogodex.gyms

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.overlay.closeOverlays
import pro.jaltatia.pogodex.overlay.installJoystick
import pro.jaltatia.pogodex.overlay.placePhone
import pro.jaltatia.pogodex.overlay.tap
import pro.jaltatia.pogodex.overlay.windowTexts
import pro.jaltatia.pogodex.stubs.GameMapServer
import pro.jaltatia.pogodex.stubs.Hosts

@RunWith(RobolectricTestRunner::class)
class GymPanelTest {
    private val app by lazy { freshApp() }
    private val map = GameMapServer().start()

    @Before fun setUp() {
        Hosts.route(mapOf("niantic-social-api.nianticlabs.com" to map.url))
        placePhone(48.8584, 2.2945)
        installJoystick()
        // dLng is in degrees of longitude, about 73 km each at this latitude, so 0.0041 gives
        // about 300 m and 0.2 about 15 km.
        fun gym(id: String, dLng: Double, team: String) =
            JSONObject().put("id", id).put("lat", 48.8584).put("lng", 2.2945 + dLng).put("team", team)
        // Sur une ligne est-ouest : 300 m à l'est, 600 m à l'est, 150 m à l'ouest ; une arène hors du rayon.
        map.gyms += gym("est", 0.0041, "MYSTIC")
        map.gyms += gym("loin-est", 0.0082, "VALOR")
        map.gyms += gym("ouest", -0.0020, "INSTINCT")
        map.gyms += gym("ailleurs", 0.2, "VALOR")
        map.gyms[0].put("raid", JSONObject().put("hatchTime", java.time.Instant.now().minusSeconds(60).toString())
            .put("endTime", java.time.Instant.now().plusSeconds(1800).toString()))
    }

    @After fun tearDown() { closeOverlays(); map.stop() }

    @Test
    fun listsGymsAroundInRouteOrderMarksOneVisitedAndTeleports() {
        GymPanel.show(app)
        idleUntil { GymSettings.gyms(app).isNotEmpty() }
        val gyms = GymSettings.gyms(app)
        // The stored order starts with ouest, the nearest at about 150 m; ailleurs is out of range
        // and absent.
        assertEquals(listOf("ouest", "est", "loin-est"), gyms.map { it.id })
        // The teams come back as colours: INSTINCT becomes yellow, MYSTIC blue and VALOR red.
        assertEquals(listOf("yellow", "blue", "red"), gyms.map { it.team })
        // gyms[1] is est, whose raid hatched a minute ago and has not ended.
        assertTrue(gyms[1].inRaid())
        idleUntil { windowTexts().contains("0/3 arènes visitées aujourd'hui") }

        // ○ is the unvisited marker, and tapping the first one marks ouest, the first row.
        tap("○")
        assertEquals(setOf("ouest"), GymSettings.visited(app))
        assertTrue(windowTexts().contains("1/3 arènes visitées aujourd'hui"))

        // The third row is loin-est, so the teleport goes to longitude 2.2945 + 0.0082 = 2.3027.
        tap(windowTexts().first { it.startsWith("3. Arène") })
        assertEquals(48.8584 to 2.3027, GymSettings.lastTeleport(app))
        assertEquals(2.3027f, shadowOf(app).nextStartedService.getFloatExtra("lng", 0f))
    }
}
