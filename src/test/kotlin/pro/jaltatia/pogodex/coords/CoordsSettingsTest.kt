package pro.jaltatia.pogodex.coords

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.PogodexServer

@RunWith(RobolectricTestRunner::class)
class CoordsSettingsTest {
    private val app by lazy { freshApp() }

    @Test
    fun aPartialUpdateKeepsTheRestAndMoonaniStaysOnWithoutAUsableToken() {
        CoordsSettings.update(app, JSONObject().put("iv100", false).put("hubEntries", JSONObject().put("scanner", true).put("inconnu", false)))
        assertFalse(CoordsSettings.iv100(app))
        assertTrue(CoordsSettings.shinyOnly(app))
        assertTrue(CoordsSettings.hubEntry(app, "scanner"))

        CoordsSettings.update(app, JSONObject().put("moonani", false))
        assertTrue("sans jeton", CoordsSettings.moonani(app))
        assertEquals("", CoordsSettings.setToken(app, "Authorization: Bearer a.b.c"))
        CoordsSettings.update(app, JSONObject().put("moonani", false))
        assertFalse(CoordsSettings.moonani(app))
        assertEquals("a.b.c", CoordsSettings.spawnToken(app))
        CoordsSettings.update(app, JSONObject().put("pogocoordinates", false))
        assertTrue("PogoCoordinates éteint", CoordsSettings.moonani(app))
        assertEquals(null, CoordsSettings.spawnToken(app))
        assertTrue(CoordsSettings.setToken(app, "pas un jeton").startsWith("Jeton invalide"))
    }

    @Test
    fun linkingAnAccountRestoresItsTokenAndSavingPushesIt() {
        val server = serverForApp()
        val account = PogodexServer.Account().apply { token = "x.y.z" }
        server.accounts["p1"] = account
        CoordsAccount.link(app, "p1")
        idleUntil { CoordsSettings.token(app) != null }
        assertEquals("x.y.z", CoordsSettings.token(app))
        CoordsSettings.setToken(app, "n.e.w")
        CoordsAccount.save(app)
        idleUntil { account.token == "n.e.w" }
        assertEquals("n.e.w", account.token)
        server.stop()
    }
}
