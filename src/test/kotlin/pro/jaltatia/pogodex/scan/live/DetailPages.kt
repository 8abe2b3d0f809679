package pro.jaltatia.pogodex.scan.live

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/** What a drawn detail page shows, in the game's French labels. */
data class Mon(
    val name: String, val pc: Int, val ivs: List<Int>, val level: Int, val pvMax: Int,
    val kg: String, val m: String, val types: String, val candy: String,
    val dust: Int, val candies: Int, val upDust: Int, val upCandy: Int,
    val fast: Pair<String, Int>, val charged: Pair<String, Int>, val date: String,
    val icon: Bitmap?,
)

/**
 * A detail page of the game as the scan expects it (1080 wide, page coordinates): CP header,
 * name above the Pokémod IV label (left out when [pokemod] is false), HP, weight/types/height, resources, power-up button,
 * attacks, then the capture. Frames are 2340-high windows of it, [scroll] px down.
 */
fun detailFrame(p: Mon, scroll: Int = 0, pokemod: Boolean = true): Bitmap {
    val page = Bitmap.createBitmap(1080, 2340 + scroll, Bitmap.Config.ARGB_8888)
    val c = Canvas(page)
    c.drawColor(Color.WHITE)
    c.drawRect(0f, 0f, 1080f, 780f, Paint().apply { color = Color.rgb(120, 170, 210) })
    fun t(s: String, x: Float, y: Float, size: Float, bold: Boolean = false) = c.drawText(s, x, y,
        Paint().apply {
            color = Color.BLACK; textSize = size; isAntiAlias = true
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        })
    t("PC ${p.pc}", 360f, 200f, 80f, true)
    t(p.name, 330f, 960f, 64f, true)
    if (pokemod) t("${p.ivs.joinToString("/")}  L${p.level}", 330f, 1040f, 40f)
    p.icon?.let { c.drawBitmap(it, 930f, 1080f, null) }
    t("${p.pvMax}/${p.pvMax} PV", 400f, 1190f, 40f)
    t(p.kg, 110f, 1330f, 44f); t(p.types, 390f, 1400f, 40f); t(p.m, 830f, 1330f, 44f)
    t("POIDS", 110f, 1400f, 36f); t("TAILLE", 830f, 1400f, 36f)
    t("${p.dust}", 150f, 1540f, 44f); t("${p.candies}", 640f, 1540f, 44f)
    t("POUSSIÈRES", 110f, 1610f, 36f); t("BONBONS ${p.candy.uppercase()}", 480f, 1610f, 36f)
    t("RECHARGER", 110f, 1760f, 44f, true); t("${p.upDust}", 560f, 1760f, 44f); t("${p.upCandy}", 820f, 1760f, 44f)
    t("ARÈNES ET COMBATS", 110f, 1900f, 40f, true)
    t(p.fast.first, 110f, 2020f, 44f); t("${p.fast.second}", 900f, 2020f, 44f)
    t(p.charged.first, 110f, 2140f, 44f); t("${p.charged.second}", 900f, 2140f, 44f)
    t("ATTRAPÉ", 110f, 2300f, 40f, true); t("Paris", 110f, 2370f, 40f); t(p.date, 110f, 2440f, 40f)
    if (scroll == 0) return page
    return Bitmap.createBitmap(page, 0, scroll, 1080, 2340)
}
