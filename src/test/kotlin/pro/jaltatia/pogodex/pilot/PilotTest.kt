package pro.jaltatia.pogodex.pilot

import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import pro.jaltatia.pogodex.PogodexApp
import pro.jaltatia.pogodex.bridge
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.coords.VisitedPlaces
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.overlay.closeOverlays
import pro.jaltatia.pogodex.overlay.installJoystick
import pro.jaltatia.pogodex.overlay.placePhone
import pro.jaltatia.pogodex.serverForApp
import pro.jaltatia.pogodex.stubs.Hosts
import pro.jaltatia.pogodex.stubs.MoonaniServer
import pro.jaltatia.pogodex.stubs.PogodexServer

@RunWith(RobolectricTestRunner::class)
class PilotTest {
    private val app by lazy { freshApp() }
    private lateinit var server: PogodexServer
    private val moonani = MoonaniServer().start()

    @Before fun setUp() {
        app
        server = serverForApp()
        Hosts.route(mapOf("moonani.com" to moonani.url))
        CoordsBubble.cooldownUntil = 0L
    }

    @After fun tearDown() {
        PilotEngine.stop(app); PilotEngine.halted = false; Pilot.stopPolling()
        closeOverlays(); VisitedPlaces.stop(); server.stop(); moonani.stop()
    }

    @Test
    fun sessionOnTheServerNotificationWithStopAndTheBotsCommands() {
        val bridge = linkedApp(server).bridge()
        val account = server.accounts.getValue("dresseuse")
        bridge.setPilotOnPhone(false)
        val shown = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications }
        // Without the site's right to pilot, the server refuses and nothing starts.
        bridge.setPilot(true)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Pilotage : Pilotage non autorisé", ShadowToast.getTextOfLatestToast())
        assertTrue(shown().isEmpty())
        assertEquals("Arrêté (Serveur)", bridge.pilotSummary())

        account.pilotAllowed = true
        bridge.setPilot(true)
        idleUntil { shown().isNotEmpty() }
        val code = account.pilotCode!!
        assertEquals(code, Pilot.code(app))
        assertEquals("Serveur · actif", bridge.pilotSummary())
        // Pendant la session, l'état du serveur est relevé chaque minute.
        account.pilotStatus = "2 tours"
        runUntil { Pilot.summary(app) == "Serveur · 2 tours" }
        assertEquals("Serveur · 2 tours", bridge.pilotSummary())

        val n = shown().single()
        assertEquals("Mode pilotage actif", n.extras.getString("android.title"))
        assertEquals("Arrêter", n.actions.single().title)

        // Le bot : son compte rendu, puis ses commandes.
        assertEquals(code, botAsks(mapOf("etat" to "3 rencontres")))
        assertEquals("Serveur · 3 rencontres", Pilot.summary(app))
        assertEquals("inconnu", botAsks(mapOf("commande" to "lieu")))
        placePhone(48.8584, 2.2945); VisitedPlaces.start(app)
        runUntil { VisitedPlaces.stateFor(app) !is VisitedPlaces.State.Unknown }
        assertEquals("nouveau", botAsks(mapOf("commande" to "lieu")))
        assertEquals("aucun : pas de spawn à rejoindre", botAsks(mapOf("commande" to "spawn")))
        installJoystick()
        moonani.spawns += JSONObject().put("number", 25).put("name", "Pikachu").put("latitude", 48.86).put("longitude", 2.3)
            .put("endTime", System.currentTimeMillis() / 1000 + 900).put("iv", 100.0).put("attack", 15).put("defense", 15).put("hp", 15).put("level", 20)
        CoordsBubble.show(app)
        idleUntil { CoordsBubble.rows.isNotEmpty() }
        assertEquals("ok 48.86,2.3", botAsks(mapOf("commande" to "spawn")))
        assertEquals("commande inconnue", botAsks(mapOf("commande" to "danse")))
        assertEquals("essai lancé", botAsks(mapOf("commande" to "essai-rencontre", "cible" to "Pikachu")))

        // L'appli qui redémarre pendant la session reprend l'état du serveur, puis le relève.
        account.pilotStatus = "5 tours"
        (app as PogodexApp).onCreate()
        idleUntil { Pilot.summary(app) == "Serveur · 5 tours" }
        assertEquals("Serveur · 5 tours", Pilot.summary(app))

        // « Arrêter » : la session se ferme sur le serveur et la notification part.
        n.actions.single().actionIntent.send()
        idleUntil { shown().isEmpty() }
        assertNull(account.pilotCode)
        assertTrue(shown().isEmpty())
        assertEquals("Arrêté (Serveur) · 5 tours", bridge.pilotSummary())
    }
}
