package pro.jaltatia.pogodex.overlay

import android.content.ComponentName
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.alerts.MissingAlerts
import pro.jaltatia.pogodex.coords.CoordsSettings
import pro.jaltatia.pogodex.coords.VisitedPlaces
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.scan.video.CaptureService
import pro.jaltatia.pogodex.scan.video.ProjectionActivity
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.PogodexServer
import pro.jaltatia.pogodex.web.MainActivity

@RunWith(RobolectricTestRunner::class)
class HubBubbleTest {
    private lateinit var server: PogodexServer
    private val app by lazy { freshApp() }

    @Before fun setUp() { server = serverForApp(); placePhone(48.8584, 2.2945) }
    @After fun tearDown() { closeOverlays(); server.stop() }

    @Test
    fun showsItsEntriesAndClocksOverTheAppAndOpensAPage() {
        CoordsSettings.setHubEntry(app, "news", false)
        CoordsSettings.setHubEntry(app, "scanner", true)
        HubBubble.show(app)
        assertTrue(HubBubble.shown)
        assertTrue(VisitedPlaces.running)
        val texts = windowTexts()
        // Défaut : trois horloges, la première en vedette.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("Mexico \\d\\d:\\d\\d")) })
        assertTrue(texts.containsAll(listOf("Arènes", "Tampons", "Spawns", "Favoris")))
        assertFalse(texts.contains("Actualités"))

        tap("Tampons")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), started.component)
        assertEquals("stamps.html", started.getStringExtra(MissingAlerts.EXTRA_PAGE))

        tap("Scan Pokédex")
        val scan = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, ProjectionActivity::class.java), scan.component)
        assertEquals("live-pokedex", scan.getStringExtra(CaptureService.EXTRA_KIND))

        HubBubble.hide()
        assertFalse(VisitedPlaces.running)
        assertTrue(windows().isEmpty())
    }
}
