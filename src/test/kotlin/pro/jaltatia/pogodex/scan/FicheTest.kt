package pro.jaltatia.pogodex.scan

import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FicheTest {

    @Test
    fun readsADetailPageScrolledOverTwoCaptures() {
        val app = RuntimeEnvironment.getApplication()
        OpenCVLoader.initLocal()
        Vision.init(app)
        val male = app.assets.open("templates/male.png").use { BitmapFactory.decodeStream(it) }
        // Weight and height sit below the first capture's footer: they are read from the second one.
        val detail = page(2940) {
            text("PC 1234", 350, 220, 100)
            text("Bulbizarre", 300, 840, 60)
            text("15/14/13", 200, 940); text("98%", 480, 940); text("L25", 650, 940)
            drawBitmap(male, 900f, 980f, null)
            text("57/57", 380, 1240); text("PV", 560, 1240)
            text("XS", 800, 2125, 40)
            text("6,9kg", 150, 2200); text("0,7m", 800, 2200)
            text("POIDS", 150, 2290, 36); text("TAILLE", 800, 2290, 36)
        }
        val footer: android.graphics.Canvas.() -> Unit = { box(0, 2050, 1080, 2340, Color.DKGRAY) }
        val first = Frame(shot(detail, 0, footer))
        val second = Frame(shot(detail, 600, footer))

        val ocr = Ocr()
        val fiche = Fiche(ocr)
        val res = offMain {
            val page = fiche.Assembler(first, ocr.words(first.bmp))
            check(page.add(second))
            fiche.parse(page)
        }
        assertEquals(1234, res.getInt("pc"))
        assertEquals(57, res.getInt("pv"))
        assertEquals(57, res.getInt("pv_max"))
        assertEquals(6.9, res.getDouble("poids_kg"), 1e-9)
        assertEquals(0.7, res.getDouble("taille_m"), 1e-9)
        assertEquals("XS", res.getString("taille_classe"))
        assertEquals("[15,14,13]", res.getJSONArray("ivs").toString())
        assertEquals(25.0, res.getDouble("niveau"), 1e-9)
        assertEquals("male", res.getString("genre"))
    }
}
