/*
 * Drives the favorites overlay and FavoritesAccount against the stub Pogodex server. The test adds
 * a local favorite from the panel, then links account p1 so local and account points merge and are
 * pushed. It reopens the panel to read the profile's players and teleports to a point. Finally it
 * checks that a point still pending offline keeps the device on p1 until the server is reachable
 * again. drained waits for FavoritesAccount's single worker, so each link has run before
 * asserting.
 */
package pro.jaltatia.pogodex.overlay

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.coords.Favorites
import pro.jaltatia.pogodex.coords.FavoritesAccount
import pro.jaltatia.pogodex.drained
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.PogodexServer
import pro.jaltatia.pogodex.sync.Settings

@RunWith(RobolectricTestRunner::class)
class FavoritePanelTest {
    private val app by lazy { freshApp() }
    private lateinit var server: PogodexServer

    /**
     * placePhone gives the position that "＋ Concours" saves, and the joystick receives the
     * teleport.
     */
    @Before fun setUp() { server = serverForApp(); placePhone(48.8584, 2.2945); installJoystick() }
    @After fun tearDown() { closeOverlays(); server.stop() }

    @Test
    fun addsListsSyncsAndTeleports() {
        val account = PogodexServer.Account().also { server.accounts["p1"] = it }
        // Account p1 already holds one hotspot, Parc, so the first link has something to merge.
        account.favorites = JSONArray().put(JSONObject().put("id", 1).put("cat", "hotspot").put("name", "Parc")
            .put("lat", 48.85).put("lng", 2.35).put("at", 1))
        account.players += JSONObject().put("name", "Léa").put("team", "blue").put("lat", 48.0).put("lng", 2.0)
            .put("at", java.time.Instant.now().toString())

        FavoritePanel.show(app)
        tap("＋ Concours")
        tap("＋ Concours") // même lieu : pas de doublon
        // The new point is named after its category with a number, giving Concours 1.
        assertEquals(listOf("Concours 1"), Favorites.all(app).map { it.name })

        // Premier lien : le point local rejoint ceux du compte, puis le tout est poussé.
        FavoritesAccount.link(app, "p1")
        idleUntil { account.favorites.length() == 2 }
        // After the link, p1 holds both the local Concours 1 and its own Parc.
        assertEquals(setOf("Concours 1", "Parc"), (0 until 2).map { account.favorites.getJSONObject(it).getString("name") }.toSet())
        idleUntil { windowTexts().contains("Hotspot (1)") }
        assertTrue(windowTexts().contains("Hotspot (1)"))

        FavoritePanel.hide(); FavoritePanel.show(app) // rouvert : les joueurs du profil sont relus
        idleUntil { windowTexts().any { it.contains("Léa") } }
        assertTrue(windowTexts().toString(), windowTexts().contains("● Léa (blue)"))

        // A row reads as the name and then coordinates with six decimals; tapping it starts the
        // teleport service.
        tap("Parc  48.850000,2.350000")
        assertEquals(48.85f, shadowOf(app).nextStartedService.getFloatExtra("lat", 0f))

        // Hors ligne, un point en attente garde le compte p1 ; de retour, il lui parvient avant le passage à p2.
        server.accounts["p2"] = PogodexServer.Account()
        // The loopback port refuses connections, so the new point stays pending and the link to p2
        // cannot go through.
        Settings(app).apiBase = "http://127.0.0.1:1"
        Favorites.add(app, Favorites.Category.HOTSPOT, "Square", 48.86, 2.34)
        FavoritesAccount.link(app, "p2")
        drained(FavoritesAccount)
        assertEquals("p1", FavoritesAccount.deviceId(app))
        assertTrue(Favorites.all(app).any { it.name == "Square" })
        Settings(app).apiBase = server.base
        // With the server back, the link first sends Square to p1, then switches the device to p2.
        FavoritesAccount.link(app, "p2")
        idleUntil { FavoritesAccount.deviceId(app) == "p2" }
        drained(FavoritesAccount)
        // p1 now holds Parc, Concours 1 and Square.
        assertEquals(3, account.favorites.length())
        // p2 has no favorites, so the local list is empty after the switch.
        assertEquals(emptyList<Favorites.Favorite>(), Favorites.all(app))
    }
}
