/*
 * Runs the live scan end to end under Robolectric with native graphics. startCapture goes through
 * requestCapture and the consent activity, Screen hands drawn frames to CaptureService, and
 * runUntil turns the main looper until the overlay shows an expected text. Detail pages come from
 * detailFrame, with CP, HP and costs worked out from the loaded game master, and entry pages come
 * from ScannerTest.entry. Exports land in the Downloads provider's temporary directory. end runs
 * after each test and is also called inside a test that starts a second scan.
 */
package pro.jaltatia.pogodex.scan.live

import android.app.Notification
import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pro.jaltatia.pogodex.ActiveService
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.scan.GameMaster
import pro.jaltatia.pogodex.scan.ScanSettings
import pro.jaltatia.pogodex.scan.ScanStats
import pro.jaltatia.pogodex.scan.pokedex.ScannerTest
import pro.jaltatia.pogodex.scan.shot
import pro.jaltatia.pogodex.scan.video.CaptureService
import pro.jaltatia.pogodex.scan.video.requestCapture
import pro.jaltatia.pogodex.scan.video.startScan

/**
 * At xxhdpi (×3) the w360dp-h780dp screen is 1080 × 2340 px, the size of every frame drawn here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class LiveScanTest {
    private val app = freshApp()
    private var capture: ServiceController<CaptureService>? = null
    private lateinit var screen: Screen
    /**
     * This bitmap is drawn as the gender icon on every detail page. The banner is then expected to
     * show "name ♂".
     */
    private val male = app.assets.open("templates/male.png").use { BitmapFactory.decodeStream(it) }

    /**
     * Registered under MediaStore's authority, so every export in these tests writes real files
     * under downloads.dir.
     */
    private val downloads = Robolectric.setupContentProvider(ScannerTest.Downloads::class.java, MediaStore.AUTHORITY)

    /**
     * cp and hp in mon read the game master, so it is loaded before any lazy Mon is built.
     */
    init { GameMaster.load(app) }

    /** The scan of [kind] as the app starts it, from [requestCapture] to its banner. */
    private fun scan(kind: String) {
        // screen wraps the CaptureService that was just created. The test waits until the scan
        // runs and its banner is up.
        capture = startCapture(app, "live-$kind").also { screen = Screen(it.get()) }
        runUntil { LiveScan.running && shown("Scan assisté") }
    }

    /**
     * The scan is stopped first and its overlays must vanish before the Screen ticker is joined
     * and the service destroyed. Nulling capture lets a second call skip the close.
     */
    @After fun end() {
        LiveScan.stop()
        runUntil(20_000) { overlayTexts().isEmpty() }
        capture?.let { screen.close(); it.destroy() }
        capture = null
    }

    /** A Pokémon of the game master, its CP, HP and power-up costs worked out from its IVs and level. */
    private fun mon(dex: Int, ivs: List<Int>, level: Int, kg: String, m: String, types: String,
                    fast: Pair<String, Int>, charged: Pair<String, Int>): Mon {
        val p = GameMaster.pokemonOf(dex, null)!!
        // The montee arrays are indexed by level − 1, so level 25 reads element 24.
        val up = JSONObject(app.assets.open("gamemaster.json").bufferedReader().readText()).getJSONObject("montee")
        // HP takes ivs[2], the third IV. Dust 12345 and candies 45 are the same for every Mon.
        return Mon(p.nom, GameMaster.cp(p, ivs, level.toDouble())!!, ivs, level, GameMaster.hp(p, ivs[2], level.toDouble())!!,
            kg, m, types, p.bonbon, 12345, 45, up.getJSONArray("poussieres").getInt(level - 1),
            up.getJSONArray("bonbons").getInt(level - 1), fast, charged, "12/05/2023", male)
    }

    /**
     * lazy, so the game master has already been loaded by init when these are first built.
     */
    private val bulbizarre by lazy { mon(1, listOf(15, 14, 13), 25, "6,9kg", "0,7m", "PLANTE / POISON", "Fouet Lianes" to 7, "Bomb-Beurk" to 80) }
    private val carapuce by lazy { mon(7, listOf(10, 12, 14), 20, "9,0kg", "0,5m", "EAU", "Écume" to 12, "Hydrocanon" to 130) }

    private fun shown(text: String) = overlayTexts().any { text in it }

    @Test
    fun readsTwoScrolledPokemonSavesEachAndExportsOnStop() {
        scan("pokemon")
        for ((n, p) in listOf(bulbizarre, carapuce).withIndex()) {
            // The top of the page: header and fixed chips, the capture is still to read below.
            screen.show(detailFrame(p))
            // The percentage is round(sum × 100 / 45): 15+14+13 = 42 gives 93, and 10+12+14 = 36
            // gives 80.
            runUntil { shown("${p.name} · PC ${p.pc} · ${Math.round(p.ivs.sum() * 100.0 / 45)} % · ★ nouveau") }
            runUntil { shown("Faites défiler vers le bas") }
            assertTrue(shown("Capture"))
            // Scrolled to the bottom: everything read, the Pokémon is saved.
            screen.show(detailFrame(p, 600))
            runUntil { shown("Tout est lu") }
            // "n+1 enreg." counts the saved entries. The ♂ comes from the male icon, joined by a
            // no-break space.
            assertTrue(overlayTexts().toString(), shown("${n + 1} enreg.") && shown("${p.name}\u00a0♂") && !shown("Capture"))
        }
        // Sorted by CP: 508 (Carapuce) before 787 (Bulbizarre).
        val saved = PokemonLive.dir(app).listFiles()!!.map { JSONObject(it.readText()) }.sortedBy { it.getInt("pc") }
        assertEquals(listOf(508 to "Carapuce", 787 to "Bulbizarre"), saved.map { it.getInt("pc") to it.getString("nom_affiche") })
        assertEquals(listOf("[10,12,14]", "[15,14,13]"), saved.map { it.getJSONArray("ivs").toString() })
        assertTrue(saved.all { it.getBoolean("complet") && it.getString("date") == "12/05/2023" })

        clickOverlay("■")
        runUntil { recap() == "Scan assisté terminé — 2 Pokémon dans Téléchargements/Pogodex/pokemons.csv" }
        // The provider stores RELATIVE_PATH/DISPLAY_NAME, hence Download/Pogodex under its
        // directory.
        val csv = File(downloads.dir, "Download/Pogodex/pokemons.csv").readText()
        assertTrue(csv, "Bulbizarre" in csv && "Carapuce" in csv)
        assertEquals(2, JSONArray(File(downloads.dir, "Download/Pogodex/pokemons.json").readText()).length())
    }

    @Test
    fun bannerButtonsForceAPageAgainPauseAndStopWhileTheServiceShowsTheScan() {
        scan("pokemon")
        screen.show(detailFrame(bulbizarre))
        runUntil { shown("Bulbizarre · PC 787") }
        // The banner's extent in frame pixels, from the top banner's bottom to the button bubble.
        val bubble = LiveScan.bubbleRect!!
        // The banner must end between 100 and 330 px from the top, and its bubble must sit below
        // 2000 px within the 1080 px width.
        assertTrue("${LiveScan.bannerBottom} $bubble", LiveScan.bannerBottom in 100..330 && bubble.top > 2000 && bubble.right <= 1080)
        // The service the scan started must be ActiveService. It is created and started here so
        // that its notification can be checked.
        val started = shadowOf(app).nextStartedService
        assertEquals(ActiveService::class.java.name, started.component!!.className)
        Robolectric.buildService(ActiveService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == "Pogodex actif" }
        assertEquals("Scan assisté", notification.extras.getString(Notification.EXTRA_TEXT))

        // ⏭ forgets the page: the same screen is read again as a new sheet.
        clickOverlay("⏭")
        // After ⏭ the same frame counts as a second sheet, so the fiches stat reaches 2.
        runUntil { ScanStats.get("fiches") == 2L && shown("Bulbizarre · PC 787") }
        // ⏸ holds the reading: another Pokémon on screen stays unread until ▶.
        clickOverlay("⏸")
        screen.show(detailFrame(carapuce))
        // Three seconds of wall time pass while paused, and Carapuce must not appear.
        turnFor(3000)
        assertTrue(overlayTexts().toString(), shown("Bulbizarre · PC 787") && !shown("Carapuce"))
        clickOverlay("▶")
        runUntil { shown("Carapuce · PC 508") }

        clickOverlay("■")
        runUntil { recap() != null }
        runUntil { overlayTexts().isEmpty() }
        // Stopping the scan also stops ActiveService.
        assertEquals(ActiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aScanStartedOverARunningOneKeepsItsBannerWhileTheOldOneExportsAndClosesItsOwn() {
        scan("pokemon")
        // A second scan on the same CaptureService. The first exports its 0 rows, closes its own
        // banner, and the new one stays running.
        startScan(capture!!.get(), "live-pokedex")
        runUntil { recap() != null }
        assertEquals("Scan assisté terminé — 0 Pokémon dans Téléchargements/Pogodex/pokemons.csv", recap())
        runUntil { !shown("Scan assisté : Pokémon") }
        assertTrue(overlayTexts().toString(), LiveScan.running && shown("Scan assisté : Pokédex"))
    }

    @Test
    fun pokedexEntryIsReadLiveThenExportedOnStop() {
        // A ScannerTest instance is built only to draw the same entry page.
        val entry = ScannerTest().entry()
        scan("pokedex")
        screen.show(shot(entry, 0))
        runUntil { shown("0001 Bulbizarre") }
        // The 460 px scroll is the one ScannerTest uses for its lower frame.
        screen.show(shot(entry, 460))
        runUntil { shown("Fiche complète") && shown("1 enreg.") }
        clickOverlay("■")
        runUntil { recap() == "Scan assisté terminé — Téléchargements/Pogodex/pokedex.csv" }
        val csv = File(downloads.dir, "Download/Pogodex/pokedex.csv").readText()
        // Row 1 is entry 0001, read as obtained ("oui").
        assertTrue(csv, csv.lines()[1].startsWith("0001;Bulbizarre;oui;"))
    }

    private fun saved() = PokemonLive.dir(app).listFiles()!!.map { JSONObject(it.readText()) }

    /** Turns the looper for [ms] of the scan's time. */
    private fun turnFor(ms: Long) = (System.currentTimeMillis() + ms).let { end -> runUntil { System.currentTimeMillis() > end } }

    @Test
    fun aCpMisreadTwiceBecomesTheVariantTheIvsGiveAndTheNextScanKnowsThePokemon() {
        // Only the drawn CP differs: IVs, level and HP still give 787.
        val misread = bulbizarre.copy(pc = 737)
        scan("pokemon")
        screen.show(detailFrame(misread))
        runUntil { shown("Bulbizarre · PC 737 · 93 % · ★ nouveau") }
        // Read again at the top: 737 twice, and 787 is its only OCR variant that the IVs and level give.
        runUntil { shown("Bulbizarre · PC 787 · 93 % · ★ nouveau") }
        screen.show(detailFrame(misread, 600))
        runUntil { shown("Tout est lu") }
        val row = saved().single()
        // pc holds the corrected 787, and pc_corrige keeps the 737 that was read.
        assertEquals(787 to 737, row.getInt("pc") to row.getInt("pc_corrige"))
        clickOverlay("■")

        // The first scan is closed by hand. The later @After end finds capture null and skips the
        // close, and the new scan finds the saved entry as known.
        end()
        scan("pokemon")
        screen.show(detailFrame(bulbizarre))
        runUntil { shown("Bulbizarre · PC 787 · 93 % · ♻ connu") }
    }

    @Test
    fun withoutPokemodTheIvsAreTheCombosOfTheCpHpAndPowerUpCost() {
        // With pokemod off, the pages are drawn without the IV label.
        ScanSettings.update(app, JSONObject().put("pokemod", false))
        scan("pokemon")
        screen.show(detailFrame(bulbizarre, pokemod = false))
        runUntil { shown("Bulbizarre · PC 787 · ★ nouveau") }
        screen.show(detailFrame(bulbizarre, 600, pokemod = false))
        // Without IVs the CP is only trusted after four readings, taken at the top of the page.
        runUntil { shown("Remontez en haut de la fiche") }
        screen.show(detailFrame(bulbizarre, pokemod = false))
        runUntil { shown("Tout est lu") }
        // 4000 dust and 3 candies: levels 25 and 25.5; four IV triples give CP 787 and 94 HP there.
        assertTrue(overlayTexts().toString(), shown("IV\u00a082–96\u00a0%\u00a0(4)"))
        // Each combo is written atk/def/sta@level.
        val combos = saved().single().getJSONArray("iv_combos")
        assertEquals(setOf("14/15/14@25.0", "15/13/14@25.0", "15/14/13@25.0", "15/10/12@25.5"),
            (0 until combos.length()).map { combos.getString(it) }.toSet())
    }

    @Test
    fun knownPokemonAreFoundByTheirLookThenByTheirIvs() {
        // JSONObject.put with a null value removes the key, so the Carapuce entry has no atk. Its
        // sexe is empty.
        fun known(dex: Int, sexe: String, pc: Int, atk: Int?) = JSONObject().put("dex", dex).put("sexe", sexe)
            .put("poids", 6.9).put("taille", 0.7).put("pc", pc).put("atk", atk).put("def", 14).put("pv", 13)
        // The file is written before KnownPokemon is built, which already sees all 3 entries.
        KnownPokemon.file(app).apply { parentFile!!.mkdirs() }.writeText(JSONArray(listOf(
            known(1, "male", 787, 15), known(1, "male", 500, 1), known(7, "", 508, null))).toString())
        val k = KnownPokemon(app)
        assertEquals(3, k.size)
        assertEquals(787, k.match(1, "male", 6.9, 0.7, listOf(15, 14, 13))?.pc)
        assertEquals(500, k.match(1, "male", 6.904, 0.7, listOf(1, 14, 13))?.pc)   // weight to 2 decimals
        assertEquals(null, k.match(1, "male", 6.9, 0.7, listOf(9, 9, 9)))           // same look, other IVs: new
        assertEquals(787, k.match(1, "male", 6.9, 0.7, null)?.pc)                   // IVs not read: the first
        assertEquals(508, k.match(7, "femelle", 6.9, 0.7, null)?.pc)               // gender unknown then
        assertEquals(null, k.match(1, "femelle", 6.9, 0.7, null))
    }

    @Test
    fun exportListsTheSavedPokemonOldestFirst() {
        val dir = PokemonLive.dir(app).apply { mkdirs() }
        // Bulbizarre gets the older time (1,000,000 vs 2,000,000), so the oldest-first export
        // lists 787 before 508.
        for ((name, pc, at) in listOf(Triple("Carapuce", 508, 2_000_000L), Triple("Bulbizarre", 787, 1_000_000L)))
            File(dir, "$name.json").apply { writeText(JSONObject().put("nom_affiche", name).put("pc", pc).toString()) }
                .setLastModified(at)
        assertEquals("2 Pokémon dans Téléchargements/Pogodex/pokemons.csv", PokemonLive.export(app))
        val rows = JSONArray(File(downloads.dir, "Download/Pogodex/pokemons.json").readText())
        assertEquals(listOf(787, 508), (0 until rows.length()).map { rows.getJSONObject(it).getInt("pc") })
        // Split on CRLF: a header, two rows and the empty string after the final line break, 4 in
        // all.
        val csv = File(downloads.dir, "Download/Pogodex/pokemons.csv").readText().split("\r\n")
        assertTrue(csv.toString(), csv.size == 4 && "Bulbizarre" in csv[1] && "Carapuce" in csv[2])
    }
}
