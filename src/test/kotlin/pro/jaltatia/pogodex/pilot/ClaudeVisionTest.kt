package pro.jaltatia.pogodex.pilot

import android.graphics.Color
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pro.jaltatia.pogodex.bridge
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.scan.box
import pro.jaltatia.pogodex.scan.offMain
import pro.jaltatia.pogodex.scan.page
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.AnthropicServer
import pro.jaltatia.pogodex.stubs.Hosts
import pro.jaltatia.pogodex.web.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClaudeVisionTest {
    private val app by lazy { freshApp() }
    private val server by lazy { serverForApp() }
    private val claude = AnthropicServer().start()

    @After fun tearDown() { server.stop(); claude.stop() }

    @Test
    fun settingsOnTheBridgeKeyTestAndTapsInFullScreenPixels() {
        app; server
        Hosts.route(mapOf("api.anthropic.com" to claude.url))
        claude.keys += "sk-ant-bonne-1234"
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge()
        assertEquals("Aucune clé API enregistrée", bridge.testClaude())

        bridge.saveClaude(JSONObject().put("key", "sk-ant-mauvaise-9999").put("model", "claude-sonnet-5-5").toString())
        assertEquals("HTTP 401 : invalid x-api-key", bridge.testClaude())
        bridge.saveClaude(JSONObject().put("key", " sk-ant-bonne-1234 ").put("model", "gpt").toString())
        assertNull(bridge.testClaude())
        val state = JSONObject(bridge.claudeState())
        assertEquals("1234", state.getString("keyHint"))
        assertEquals("claude-sonnet-5-5", state.getString("model"))
        assertTrue(!state.toString().contains("sk-ant"))

        // Une tache vive sur une carte grise : touchée en pixels plein écran (image envoyée 2 fois plus petite).
        val map = page(2340, Color.GRAY) { box(660, 1160, 740, 1240, Color.RED) }
        val tap = offMain { ClaudeVision.locatePokemon(app, map, "Pikachu") }!!
        assertEquals(700f, tap.x, 4f)
        assertEquals(1200f, tap.y, 4f)
        assertNull(offMain { ClaudeVision.dismissButton(app, page(2340, Color.GRAY) {}) })

        bridge.saveClaude(JSONObject().put("enabled", false).toString())
        assertNull(offMain { ClaudeVision.locatePokemon(app, map, null) })
        assertEquals(listOf("claude-sonnet-5-5"), claude.models.distinct())
        assertEquals(3, claude.models.size) // désactivée : aucun appel
    }
}
