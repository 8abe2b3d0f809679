package pro.jaltatia.pogodex.pilot

import android.content.Intent
import android.app.NotificationManager
import android.graphics.Color
import android.view.accessibility.AccessibilityEvent
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import pro.jaltatia.pogodex.bridge
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.CoordsSettings
import pro.jaltatia.pogodex.coords.VisitedPlaces
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.overlay.closeOverlays
import pro.jaltatia.pogodex.overlay.installJoystick
import pro.jaltatia.pogodex.overlay.placePhone
import pro.jaltatia.pogodex.overlay.windowTexts
import pro.jaltatia.pogodex.scan.GameScreen
import pro.jaltatia.pogodex.scan.ScanService
import pro.jaltatia.pogodex.scan.page
import pro.jaltatia.pogodex.scan.text
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.Hosts
import pro.jaltatia.pogodex.stubs.MoonaniServer
import pro.jaltatia.pogodex.stubs.PogodexServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GameScreen::class])
class PilotEngineTest {
    private val app by lazy { freshApp() }
    private lateinit var server: PogodexServer
    private val moonani = MoonaniServer().start()
    private lateinit var svc: ScanService

    /** The game's screens: the map (with one entry in its list of nearby Pokémon, or none) and an encounter. */
    private fun map(list: Boolean) = page(2340, Color.rgb(60, 120, 60)) {
        if (list) drawCircle(79f, 1810f, 52f, android.graphics.Paint().apply { color = Color.rgb(225, 225, 225) })
    }
    private val encounter = page(2340) { text("Pikachu", 300, 620, 110); text("15/15/15", 300, 820, 110) }

    private fun inFront(pkg: String) = svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    @Before fun setUp() {
        app
        server = serverForApp()
        Hosts.route(mapOf("moonani.com" to moonani.url))
        CoordsBubble.cooldownUntil = 0L
        placePhone(48.8584, 2.2945)
        // Un Pikachu 100 % tout près (Moonani garde ses réponses 90 s : le même dans chaque test).
        moonani.spawns += JSONObject().put("number", 25).put("name", "Pikachu").put("latitude", 48.86).put("longitude", 2.3)
            .put("endTime", System.currentTimeMillis() / 1000 + 900).put("iv", 100.0).put("attack", 15).put("defense", 15).put("hp", 15).put("level", 20)
        installJoystick()
        svc = GameScreen.connect()
        GameScreen.screen = map(false)
        inFront(GAME)
    }

    @After fun tearDown() {
        PilotEngine.stop(app); PilotEngine.halted = false; Pilot.stopPolling()
        closeOverlays(); VisitedPlaces.stop(); server.stop(); moonani.stop()
    }

    @Test
    fun thePhoneEngineGoesToTheNextSpawnAndCatchesTheShinyPokemodAnnounces() {
        val bridge = linkedApp(server, pilotAllowed = true).bridge()
        bridge.updatePilotSettings(JSONObject().put("notifWaitS", 60).put("afterWalkS", 1).put("throwWaitS", 1).toString())
        assertEquals(60, JSONObject(PilotSettings.toJson(app).getJSONObject(17).toString()).getInt("value"))
        bridge.setPilot(true)
        runUntil { PilotEngine.running && CoordsBubble.pilotDocked }
        assertTrue(windowTexts().toString(), windowTexts().any { it.startsWith("Téléphone · ") })

        // Liste vide : le spawn suivant de la bulle, rejoint par GPS JoyStick.
        runUntil { CoordsBubble.rows.isNotEmpty() && CoordsSettings.revealed(app, CoordsBubble.spawnKey(CoordsBubble.rows[0])) != null }
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.getFloatExtra("lng", 0f) == 2.3f })
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        pokemodPosts("\u2728Pikachu\u2728 100 % à 40 m")

        // La rencontre : le jeu l'ouvre au toucher des pieds, la ferme au lancer.
        var seen = 0
        runUntil {
            val gestures = (shadowOf(svc) as ShadowAccessibilityService).gesturesDispatched
            for (g in gestures.drop(seen)) {
                val ms = g.description().getStroke(0).duration
                if (ms == 60L && GameScreen.screen !== encounter) GameScreen.screen = encounter
                if (ms == 220L) GameScreen.screen = map(true)
            }
            seen = gestures.size
            PilotEngine.stats[3] == 1
        }
        assertEquals("pokemod.TELEPORT", shadowOf(app).broadcastIntents.last { it.action == "pokemod.TELEPORT" }.action)
        assertTrue(PilotEngine.summary(), PilotEngine.summary().contains("1 × 100 % · 1 shiny (1 capturé)"))

        bridge.setPilot(false)
        runUntil { !PilotEngine.running }
        assertFalse(CoordsBubble.pilotDocked)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun aShinyStillInItsEncounterAfterTheLastThrowIsFled() {
        val bridge = linkedApp(server, pilotAllowed = true).bridge()
        bridge.updatePilotSettings(JSONObject().put("notifWaitS", 60).put("afterWalkS", 1).put("throwWaitS", 1).put("throws", 1).toString())
        bridge.setPilot(true)
        runUntil { CoordsSettings.revealed(app, CoordsBubble.spawnKey(CoordsBubble.rows.firstOrNull() ?: JSONObject())) != null }
        pokemodPosts("\u2728Pikachu\u2728 100 % à 40 m")
        // La rencontre s'ouvre au toucher des pieds et reste ouverte au lancer : le geste suivant est la fuite.
        val gestures = (shadowOf(svc) as ShadowAccessibilityService).gesturesDispatched
        val fromThrow = { gestures.dropWhile { it.description().getStroke(0).duration != 220L } }
        runUntil {
            if (gestures.any { it.description().getStroke(0).duration == 60L }) GameScreen.screen = encounter
            fromThrow().size > 1
        }
        val next = fromThrow()[1].description().getStroke(0).path
        assertEquals(listOf(90f, 155f), next.approximate(1f).drop(1).take(2))
    }

    @Test
    fun onlyPokemodsHundredPercentAnnouncesCountAndAPlainOneOpensNoEncounter() {
        val bridge = linkedApp(server, pilotAllowed = true).bridge()
        bridge.updatePilotSettings(JSONObject().put("notifWaitS", 60).toString())
        bridge.setPilot(true)
        runUntil { CoordsSettings.revealed(app, CoordsBubble.spawnKey(CoordsBubble.rows.firstOrNull() ?: JSONObject())) != null }
        GameScreen.screen = map(true) // le tour suivant touche la liste et attend : l'annonce reste affichée
        pokemodPosts("\ud83d\udcaf Dratini is nearby")
        pokemodPosts("Pokémon rare à proximité")
        pokemodPosts("\u2728Pikachu\u2728 100 %", "com.autre.appli")
        runUntil { PilotEngine.stats[1] == 1 }
        assertEquals(0, PilotEngine.stats[2])
        assertEquals("100 % : Pokemod \ud83d\udcaf Dratini is nearby", PilotEngine.last)
    }

    @Test
    fun screenOffOrAnotherAppInFrontStopsThePilot() {
        val bridge = linkedApp(server, pilotAllowed = true).bridge()
        val account = server.accounts.getValue("dresseuse")
        // Relancer une fois l'arrêt précédent reçu par l'appli : un relevé plus ancien ne relance pas le moteur.
        fun restart() { runUntil { !Pilot.active(app) }; inFront(GAME); bridge.setPilot(true); runUntil { PilotEngine.running } }
        restart()
        // Nos bulles, la barre système : rien. GPS JoyStick : 5 s de grâce, puis l'arrêt.
        inFront(app.packageName); inFront("com.android.systemui"); inFront(GAME)
        inFront("com.theappninjas.fakegpsjoystick")
        runUntil { !PilotEngine.running }
        assertEquals("Pilotage arrêté : jeu quitté (com.theappninjas.fakegpsjoystick)", ShadowToast.getTextOfLatestToast())
        runUntil { account.pilotCode == null }
        assertEquals(null, account.pilotCode)

        restart()
        inFront("com.android.chrome")
        assertFalse(PilotEngine.running)

        restart()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        runUntil { !PilotEngine.running }
        assertEquals("Pilotage arrêté : écran éteint", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theCircleWalkFollowsItsSettingsAndASessionClosedOnTheSiteStopsTheEngine() {
        val bridge = linkedApp(server, pilotAllowed = true).bridge()
        bridge.updatePilotSettings(JSONObject().put("notifWaitS", 1).put("walkM", 15).put("circleStartM", 5)
            .put("circleStepM", 10).put("circleMaxM", 30).put("speedKmh", 1000).toString())
        GameScreen.screen = map(true) // le pokémon touché n'est pas annoncé : marche en cercle autour
        bridge.setPilot(true)
        runUntil { PilotEngine.last.startsWith("pas annoncé dans 30 m") }
        val radii = generateSequence { shadowOf(app).nextStartedService }.filter { it.action == "theappninjas.gpsjoystick.TELEPORT" }
            .map { PilotEngine.meters(48.8584 to 2.2945, it.getFloatExtra("lat", 0f).toDouble() to it.getFloatExtra("lng", 0f).toDouble()) }
            .map { it.roundToInt() }.filter { it > 0 }.toSet()
        assertEquals(setOf(5, 15, 25), radii)

        // La session fermée sur le site : le relevé suivant arrête le moteur, puis les relevés cessent.
        server.accounts.getValue("dresseuse").pilotCode = null
        // The engine stops from a post to the main thread, the notification goes later on the worker.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        runUntil { !PilotEngine.running && notifications.getNotification(7301) == null }
        assertFalse(PilotEngine.running)
        assertEquals("Arrêté (Téléphone)", Pilot.summary(app))
        assertNull(notifications.getNotification(7301))
        val polls = { server.requests.count { it.startsWith("/api/v1/pilot") } }
        val after = polls()
        runUntil(2_000) { false }
        assertEquals(after, polls())
    }

    private companion object { const val GAME = "com.nianticlabs.pokemongo" }
}
