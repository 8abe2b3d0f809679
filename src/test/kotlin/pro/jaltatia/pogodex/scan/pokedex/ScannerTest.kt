/*
 * Draws an entry page and feeds its frames one at a time to Scanner. The states go NEED_DOWN,
 * LOST, then COMPLETE. Store must keep the counts, genders, types, forms and variants with their
 * images, and export must write pokedex.csv and pokedex.json through the MediaStore-like Downloads
 * provider. entry is public, so LiveScanTest shows the same page.
 */
package pro.jaltatia.pogodex.scan.pokedex

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import pro.jaltatia.pogodex.scan.box
import pro.jaltatia.pogodex.scan.offMain
import pro.jaltatia.pogodex.scan.page
import pro.jaltatia.pogodex.scan.shot
import pro.jaltatia.pogodex.scan.text

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerTest {
    private val tile = Color.rgb(250, 250, 250)

    /** A tile of the entry: a plain silhouette (missing) or a coloured Pokémon (obtained), with its label. */
    private fun Canvas.tile(l: Int, t: Int, r: Int, b: Int, obtained: Boolean, label: String = "", body: Int = 70) {
        box(l, t, r, b, tile)
        // The figure is centred in the space above the 40 px label strip, then moved 5 px down.
        // For example, a variant tile from 1320 to 1620 gives cy = 1320 + 260 / 2 + 5 = 1455.
        val cx = (l + r) / 2f; val cy = t + (b - t - (if (label.isEmpty()) 0 else 40)) / 2f + 5
        // Obtained tiles get three bars, each 2·body/3 wide, spanning 2·body. Missing tiles get a
        // grey circle of radius body.
        if (obtained) for ((i, c) in listOf(Color.RED, Color.rgb(30, 160, 60), Color.BLUE).withIndex())
            drawRect(cx - body + i * body * 2 / 3f, cy - body, cx - body + (i + 1) * body * 2 / 3f, cy + body, Paint().apply { color = c })
        else drawCircle(cx, cy, body.toFloat(), Paint().apply { color = Color.rgb(80, 80, 80) })
        if (label.isNotEmpty()) text(label, l + 25, b - 20, 28)
    }

    /** Download/ as MediaStore keeps it, in files: what the export writes there. */
    class Downloads : ContentProvider() {
        /**
         * Each provider instance gets its own temporary directory, where tests read the exports.
         */
        val dir: File = Files.createTempDirectory("media").toFile()
        private val paths = mutableListOf<String>()
        override fun onCreate() = true
        /**
         * Ids are 1-based positions in paths, and openFile subtracts 1 to find the file. Null
         * values would throw at v!!.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri {
            paths += v!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            return ContentUris.withAppendedId(uri, paths.size.toLong())
        }
        /**
         * Parent directories are created on open, so any RELATIVE_PATH can be written.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, paths[ContentUris.parseId(uri).toInt() - 1]).apply { parentFile!!.mkdirs() },
                ParcelFileDescriptor.parseMode(mode))
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        /**
         * query returns null, so no existing download is ever found.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /** Bulbizarre's Pokédex entry, as the game shows it (the live scan test reads it too). */
    fun entry() = page(2800, Color.rgb(200, 215, 220)) {
        text("0001", 150, 380, 64); text("Bulbizarre", 330, 380, 64)
        // 12 is read as seen ("vus") and 10 as caught ("attrapes").
        text("VU(S)", 150, 480, 36); text("12", 150, 560, 40); text("10", 500, 560, 40)
        // Two form tiles, the first obtained and the second missing, give formes obtenu then
        // manquant.
        tile(73, 620, 236, 780, true, body = 45); tile(265, 620, 429, 780, false, body = 45)
        box(400, 900, 440, 980, Color.rgb(40, 110, 230)); box(480, 900, 520, 980, Color.rgb(240, 80, 120))
        text("PLANTE", 150, 1040, 40); text("POISON", 350, 1040, 40); text("ALERTE", 700, 1040, 40)
        text("ATTRAPÉS", 150, 1240, 40)
        // Variant i goes in column i % 4 and row i / 4, with rows 380 px apart. Chanceux (i = 6)
        // lands at 545–779, top 1700. Even i are obtained.
        val cols = listOf(56 to 289, 300 to 534, 545 to 779, 790 to 1024)
        val labels = listOf("Normal", "Chromatique", "XXL", "XXS", "Obscur", "Purifié", "Chanceux")
        labels.forEachIndexed { i, label ->
            val (l, r) = cols[i % 4]; val t = 1320 + i / 4 * 380
            tile(l, t, r, t + 300, i % 2 == 0, label)
        }
        // TOUT, at 2480, lies below the first 2340 px, so only the scrolled frame shows it.
        text("TOUT", 150, 2480, 40)
    }

    @Test
    fun buildsAnEntryFromScrolledFramesThenExportsThePokedex() {
        val app = RuntimeEnvironment.getApplication()
        val entry = entry()
        // The page is 2800 high, so a shot at 460 covers rows 460 to 2800, its bottom.
        val top = Frame(shot(entry, 0)); val lower = Frame(shot(entry, 460))
        // The top frame is painted over with the background, leaving only ALERTE, which gives
        // LOST.
        val blank = Frame(shot(entry, 0) { drawColor(Color.rgb(200, 215, 220)); text("ALERTE", 700, 1040, 40) })

        val store = Store(app)
        val scanner = Scanner(store)
        // offMain is used because the OCR answers through the main looper, which must keep
        // turning.
        val states = offMain { listOf(top, blank, lower, lower).map { scanner.process(it) } }
        // Reading the lower frame again stays COMPLETE.
        assertEquals(listOf(State.NEED_DOWN, State.LOST, State.COMPLETE, State.COMPLETE), states.map { it.state })
        assertEquals(1, states[2].number); assertEquals("Bulbizarre", states[2].name)

        val fiche = store.load(1)
        assertEquals(12, fiche.getInt("vus")); assertEquals(10, fiche.getInt("attrapes"))
        assertEquals("""{"male":true,"femelle":true,"asexue":false}""", fiche.getJSONObject("genres").toString())
        assertEquals("[\"PLANTE\",\"POISON\"]", fiche.getJSONArray("types").toString())
        val formes = fiche.getJSONArray("formes")
        assertEquals(listOf("obtenu", "manquant"), (0 until formes.length()).map { formes.getJSONObject(it).getString("etat") })
        val variantes = fiche.getJSONArray("variantes")
        assertEquals(listOf("normal", "chromatique", "xxl", "xxs", "obscur", "purifie", "chanceux"),
            (0 until variantes.length()).map { variantes.getJSONObject(it).getString("cle") })
        assertEquals(listOf("obtenu", "manquant", "obtenu", "manquant", "obtenu", "manquant", "obtenu"),
            (0 until variantes.length()).map { variantes.getJSONObject(it).getString("etat") })
        // The seventh variant's image is saved under the entry's folder.
        assertTrue(File(app.filesDir, "fiches/0001/variante_07.png").length() > 0)

        val downloads = Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        // export returns the folder as shown to the user.
        assertEquals("Téléchargements/Pogodex", store.export(Species(app)))
        fun read(name: String) = File(downloads.dir, "Download/Pogodex/$name").readText()
        val csv = read("pokedex.csv").lines()
        assertEquals(135, csv.size)   // header, numbers 1 to 133, final newline
        assertEquals(133, JSONArray(read("pokedex.json")).length())
        // After the flags comes the forms count, 1/2, then the missing variants and the missing
        // second form.
        assertEquals("0001;Bulbizarre;oui;oui;oui;oui;non;;oui;oui;non;oui;non;;;;1/2;chromatique , xxs , purifie , formes n°2", csv[1])
        // Entries that were never read are exported as not obtained ("non").
        assertTrue(csv[2].startsWith("0002;Herbizarre;non;"))
    }
}
