package pro.jaltatia.pogodex.scan

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the scan jobs rest on: reading OCR text, the catalogue's CP maths and identification, the merge. */
@RunWith(RobolectricTestRunner::class)
class ScanRulesTest {

    @Before fun load() = GameMaster.load(RuntimeEnvironment.getApplication())

    private fun w(text: String, x: Int, y: Int = 900) = Word(text, x, y, text.length * 20, 32)

    @Test
    fun readsTextAsTheGameShowsIt() {
        assertEquals("EVOLUTION", Txt.plain("Évolu-tion!"))
        assertEquals("1205", Txt.fixDigits("I2O5"))
        assertEquals(listOf("a b", "c"), Txt.lines(listOf(w("b", 50, 105), w("a", 10, 100), w("c", 10, 130))).map { it.text })

        // Read IVs give the percentage; the level's trailing mark is a half level.
        val label = Grid.parseLabel(listOf(w("15/14/13", 200), w("98%", 480), w("L25'", 650)))
        assertEquals(listOf(15, 14, 13), label.ivs); assertEquals(93, label.ivPct); assertEquals(25.5, label.niveau!!, 0.0)
        // "%" read as "0/0"; an IV over 15 is no IV line; a level's trailing 1 past 55 is the half mark.
        val misread = Grid.parseLabel(listOf(w("16/2/3", 200), w("980/0", 480), w("L251", 650)))
        assertNull(misread.ivs); assertEquals(98, misread.ivPct); assertEquals(25.5, misread.niveau!!, 0.0)
        assertNull(Grid.level("25"))
        // A number joined to the level that leaves ten digits is no level: the level word alone is read.
        assertEquals(25.0, Grid.parseLabel(listOf(w("L25", 650), w("12345678", 712))).niveau!!, 0.0)
        assertEquals(46 to 1, Grid.parseForm("Forme : Alola (46) Costume : Fête (1)"))
        assertEquals(40 to null, Grid.parseForm("Form: 4O"))
    }

    @Test
    fun computesCpAndIdentifies() {
        val bulbi = GameMaster.pokemonOf(1, null)!!
        assertEquals(637, GameMaster.cp(bulbi, listOf(15, 15, 15), 20.0))
        assertEquals(85, GameMaster.hp(bulbi, 15, 20.0))
        assertNull(GameMaster.cp(bulbi, listOf(15, 15, 15), 55.5))     // past the table
        assertTrue(GameMaster.Combo(15, 15, 15, 20.0) in GameMaster.ivCombos(bulbi, 637, 85, listOf(19.5, 20.0)))
        assertEquals(listOf(19.0, 19.5, 20.0, 20.5), GameMaster.levelsFromCosts(2500, 2)!!.levels)
        assertEquals(setOf(GameMaster.CostState.CHANCEUX), GameMaster.levelsFromCosts(1250, 2)!!.states)
        // Candy misread: dust alone decides, a lucky one's half price included.
        assertEquals(listOf(19.0, 19.5, 20.0, 20.5, 29.0, 29.5, 30.0, 30.5), GameMaster.levelsFromCosts(2500, 9)!!.levels)
        assertEquals(listOf(2500), GameMaster.dustVariants(3500).filter { it == 2500 })

        // A name one letter off; the form id wins over the name; types alone need a single species.
        val byName = GameMaster.identify("Bulbizare", null, null, null, 637, listOf(15, 15, 15), 20.0)
        assertEquals(1, byName.dex); assertEquals("nom", byName.methode); assertEquals(true, byName.pcOk)
        val alola = GameMaster.identify("Pikachu", null, null, 46, null, null, null)
        assertEquals("RATTATA_ALOLA", alola.forme); assertEquals("formID", alola.methode)
        assertNull(GameMaster.identify(null, null, listOf("NORMAL"), null, null, null, null).dex)
        assertEquals(133, GameMaster.identify(null, "Evoli", null, null, null, null, null).dex)
        // No level read: the levels the costs allow, narrowed by CP and HP.
        assertEquals(listOf(20.0, 20.5), GameMaster.levelsFor(bulbi, 637, 85, listOf(19.0, 19.5, 20.0, 20.5)))
        assertEquals(true, GameMaster.identify("Bulbizarre", null, null, null, 637, null, null, 2500, 2, 85).coherent)
    }

    @Test
    fun mergesGridAndFiche() {
        // The grid's CP wins, the fiche's IVs; a fiche level that makes the CP impossible gives way to the grid's.
        val grille = JSONObject().put("pc", 637).put("niveau", 20.0).put("ivs", JSONArray(listOf(15, 15, 15)))
        val fiche = JSONObject().put("pc", 631).put("niveau", 25.0).put("ivs", JSONArray(listOf(15, 15, 15)))
            .put("nom_affiche", "Bulbizarre").put("poids_kg", 6.9)
        val row = Report.merge(7, grille, fiche)
        assertEquals(637, row.getInt("pc")); assertEquals(20.0, row.getDouble("niveau"), 0.0)
        assertEquals("Bulbizarre", row.getString("espece")); assertEquals(6.9, row.getDouble("poids_kg"), 0.0)
        assertEquals("", row.getString("a_verifier"))
        // Shiny in the grid stays shiny when the fiche did not see it.
        assertTrue(Report.merge(9, JSONObject().put("chromatique", true), JSONObject().put("chromatique", false)).getBoolean("chromatique"))

        val unknown = Report.merge(8, JSONObject().put("form_brut", "Forme ?"), JSONObject().put("nom_affiche", "Xyzzy"))
        assertEquals("espèce non identifiée ; formID illisible « Forme ? »", unknown.getString("a_verifier"))
        assertEquals(JSONObject.NULL, unknown.get("dex"))
        val csv = Report.csv(JSONArray(listOf(row))).lines()
        assertTrue(csv[0].startsWith("\uFEFFindex;dex;espece;"))
        assertTrue(csv[1].startsWith("7;1;Bulbizarre;"))
    }
}
