/*
 * Checks the options and token stored by CoordsSettings, and how CoordsAccount syncs that token
 * with accounts on the stub Pogodex server. The first test shows update merging partial JSON, and
 * the rule that the moonani source can be switched off only while a usable PogoCoordinates token
 * exists. The second links accounts and saves tokens, using drained to wait for CoordsAccount's
 * single worker before some asserts.
 */
package pro.jaltatia.pogodex.coords

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.jaltatia.pogodex.drained
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.PogodexServer
import pro.jaltatia.pogodex.sync.Settings

@RunWith(RobolectricTestRunner::class)
class CoordsSettingsTest {
    private val app by lazy { freshApp() }

    @Test
    fun aPartialUpdateKeepsTheRestAndMoonaniStaysOnWithoutAUsableToken() {
        // Only iv100 and the hub entries are given, so shinyOnly keeps its default value of true.
        CoordsSettings.update(app, JSONObject().put("iv100", false).put("hubEntries", JSONObject().put("scanner", true).put("inconnu", false)))
        assertFalse(CoordsSettings.iv100(app))
        assertTrue(CoordsSettings.shinyOnly(app))
        assertTrue(CoordsSettings.hubEntry(app, "scanner"))

        CoordsSettings.update(app, JSONObject().put("moonani", false))
        // Without a token, the request to switch moonani off has no effect.
        assertTrue("sans jeton", CoordsSettings.moonani(app))
        // setToken accepts the token with a full header prefix, stores a.b.c and returns an empty
        // string; a bad value returns text starting "Jeton invalide".
        assertEquals("", CoordsSettings.setToken(app, "Authorization: Bearer a.b.c"))
        CoordsSettings.update(app, JSONObject().put("moonani", false))
        assertFalse(CoordsSettings.moonani(app))
        assertEquals("a.b.c", CoordsSettings.spawnToken(app))
        // With PogoCoordinates off, spawnToken gives null, so moonani counts as on again even
        // though it was switched off.
        CoordsSettings.update(app, JSONObject().put("pogocoordinates", false))
        assertTrue("PogoCoordinates éteint", CoordsSettings.moonani(app))
        assertEquals(null, CoordsSettings.spawnToken(app))
        assertTrue(CoordsSettings.setToken(app, "pas un jeton").startsWith("Jeton invalide"))
    }

    @Test
    fun linkingAnAccountRestoresItsTokenSavingPushesItAndASwitchWaitsForAPendingOne() {
        val server = serverForApp()
        val account = PogodexServer.Account().apply { token = "x.y.z" }
        server.accounts["p1"] = account
        // Linking p1 loads that account's stored token onto the device; save pushes the local
        // token back to it.
        CoordsAccount.link(app, "p1")
        idleUntil { CoordsSettings.token(app) != null }
        assertEquals("x.y.z", CoordsSettings.token(app))
        CoordsSettings.setToken(app, "n.e.w")
        CoordsAccount.save(app)
        idleUntil { account.token == "n.e.w" }
        assertEquals("n.e.w", account.token)

        // Hors ligne, un jeton en attente garde le compte p1 ; de retour, il lui parvient avant le passage à p2.
        drained(CoordsAccount)
        val p2 = PogodexServer.Account().apply { token = "d.e.f" }.also { server.accounts["p2"] = it }
        // Port 1 on loopback refuses connections, so the save to p1 and the link to p2 cannot
        // reach the server.
        Settings(app).apiBase = "http://127.0.0.1:1"
        CoordsSettings.setToken(app, "o.f.f")
        CoordsAccount.save(app)
        // The link to p2 fails while the save to p1 is still pending, so the local token stays
        // o.f.f.
        CoordsAccount.link(app, "p2")
        drained(CoordsAccount)
        assertEquals("o.f.f", CoordsSettings.token(app))
        Settings(app).apiBase = server.base
        // With the server back, linking again first delivers o.f.f to p1, then loads d.e.f from
        // p2.
        CoordsAccount.link(app, "p2")
        idleUntil { CoordsSettings.token(app) == "d.e.f" }
        assertEquals("o.f.f", account.token)
        assertEquals("d.e.f", p2.token)
        server.stop()
    }
}
