package pro.jaltatia.pogodex.overlay

import android.content.ClipboardManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.jaltatia.pogodex.coords.CoordsSettings
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.CoordsServer
import pro.jaltatia.pogodex.stubs.Hosts
import pro.jaltatia.pogodex.stubs.PogodexServer

@RunWith(RobolectricTestRunner::class)
class QuestPanelTest {
    private val app by lazy { freshApp() }
    private lateinit var pogodex: PogodexServer
    private val coords = CoordsServer().start()

    @Before fun setUp() {
        pogodex = serverForApp()
        Hosts.route(mapOf("coordinates-api.pokemongopro.com" to coords.url))
        placePhone(48.8584, 2.2945)
        coords.tokens["a.b.c"] = "dresseuse"
        CoordsSettings.setToken(app, "a.b.c")
        fun quest(title: String, type: String, dex: Int, lat: Double, lng: Double) = JSONObject()
            .put("quest_title", title).put("reward_type", type).put("pokemon_id", dex).put("lat", lat).put("lng", lng)
            .put("expires_at", java.time.Instant.now().plusSeconds(3600).toString())
        coords.quests += quest("Attraper 5 Pokémon", "Pokemon", 1, 48.86, 2.30)
        coords.quests += quest("Faire 3 lancers excellents", "Pokemon", 25, 48.87, 2.31)
        coords.quests += quest("Tourner 10 Pokéstops", "Pokemon", 25, 48.80, 2.20)
        coords.quests += quest("Gagner un raid", "Stardust", 0, 48.85, 2.29)
    }

    @After fun tearDown() { closeOverlays(); pogodex.stop(); coords.stop() }

    @Test
    fun findsQuestsGroupedByRewardAndRevealsOne() {
        QuestPanel.show(app)
        idleUntil { QuestPanel.results.isNotEmpty() && !QuestPanel.searching }
        assertEquals(3, QuestPanel.results.size)
        // Le groupe le plus fourni d'abord.
        val titles = windowTexts().filter { it.endsWith(")") }
        assertEquals(listOf("#25 (2)", "#1 (1)"), titles)

        val q = QuestPanel.results.first { it.optInt("pokemon_id") == 1 }
        tap("Coords", windows().single().find("Attraper 5 Pokémon · %.1f km".format(q.optDouble("distance_km")))!!.parent as android.view.View)
        idleUntil { CoordsSettings.revealed(app, QuestPanel.key(q)) != null }
        assertEquals("48.86,2.3", CoordsSettings.revealed(app, QuestPanel.key(q)))
        assertEquals("48.86,2.3", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }
}
